/*
 * Supplies the localized strings for the native subscription screen from an in-memory table, where
 * each text id maps to one string per language in the order of `supported`. `text` turns a locale
 * tag into a column index with `localeIndex` and picks that column. If the column is missing it
 * falls back to the English column, and then to the key itself. `format` builds on `text` by
 * filling `{name}` placeholders. `screenStatus` and `purchaseStatus` translate known status
 * messages that arrive as Spanish literals and pass any other string through unchanged, while
 * `complete` checks that the table is full for a given locale.
 */
package com.dordalix.voxera.nativepreview

object NativeBillingText {
    /**
     * Column order for every list in `texts`, so positions must line up: "es" is index 0, "en" is
     * 1 and "ja" is 7. Adding a language means appending its code here and a string at the same
     * position in every list.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Each list is positional, with one string per entry of `supported` in the same order;
     * `{value}` markers are filled by `format`. The Spanish column (index 0) must stay identical
     * to the literals matched in `screenStatus` and `purchaseStatus`, or those messages stop being
     * translated.
     */
    private val texts: Map<String, List<String>> = mapOf(
        "title" to listOf("Suscripciones Voxera", "Voxera subscriptions", "Assinaturas Voxera", "Abonnements Voxera", "Voxera-Abonnements", "Abbonamenti Voxera", "Voxera 订阅", "Voxera サブスクリプション", "اشتراكات Voxera"),
        "login_required" to listOf("Inicia sesión en Más → Cuenta Voxera.", "Sign in under More → Voxera Account.", "Entre em Mais → Conta Voxera.", "Connectez-vous dans Plus → Compte Voxera.", "Melde dich unter Mehr → Voxera-Konto an.", "Accedi da Altro → Account Voxera.", "请在更多 → Voxera 账户中登录。", "その他 → Voxera アカウントからログインしてください。", "سجّل الدخول من المزيد ← حساب Voxera."),
        "product" to listOf("Producto: {value}", "Product: {value}", "Produto: {value}", "Produit : {value}", "Produkt: {value}", "Prodotto: {value}", "产品：{value}", "製品：{value}", "المنتج: {value}"),
        "plan" to listOf("Plan: {value}", "Plan: {value}", "Plano: {value}", "Forfait : {value}", "Tarif: {value}", "Piano: {value}", "方案：{value}", "プラン：{value}", "الخطة: {value}"),
        "expiry" to listOf("Vigente hasta: {value}", "Valid until: {value}", "Válido até: {value}", "Valable jusqu'au : {value}", "Gültig bis: {value}", "Valido fino al: {value}", "有效期至：{value}", "有効期限：{value}", "صالح حتى: {value}"),
        "consulting" to listOf("Consultando...", "Checking...", "Consultando...", "Consultation...", "Wird geprüft...", "Verifica...", "正在查询...", "確認中...", "جارٍ التحقق..."),
        "refresh" to listOf("Actualizar suscripción", "Refresh subscription", "Atualizar assinatura", "Actualiser l'abonnement", "Abonnement aktualisieren", "Aggiorna abbonamento", "更新订阅", "サブスクリプションを更新", "تحديث الاشتراك"),
        "official_offers" to listOf("Ofertas oficiales de Google Play", "Official Google Play offers", "Ofertas oficiais do Google Play", "Offres officielles Google Play", "Offizielle Google-Play-Angebote", "Offerte ufficiali di Google Play", "Google Play 官方优惠", "Google Play の公式オファー", "عروض Google Play الرسمية"),
        "recurring_price" to listOf("Precio recurrente mostrado por Google Play: {value}", "Recurring price shown by Google Play: {value}", "Preço recorrente exibido pelo Google Play: {value}", "Prix récurrent affiché par Google Play : {value}", "Von Google Play angezeigter wiederkehrender Preis: {value}", "Prezzo ricorrente mostrato da Google Play: {value}", "Google Play 显示的周期性价格：{value}", "Google Play が表示する定期料金：{value}", "السعر المتكرر المعروض من Google Play: {value}"),
        "mode" to listOf("Modalidad: {value}", "Mode: {value}", "Modalidade: {value}", "Mode : {value}", "Modus: {value}", "Modalità: {value}", "模式：{value}", "モード：{value}", "الوضع: {value}"),
        "price_notice" to listOf("El importe, frecuencia y promociones definitivos se mostrarán antes de confirmar en Google Play.", "The final amount, billing frequency and promotions will be shown before confirmation in Google Play.", "O valor final, a frequência e as promoções serão exibidos antes da confirmação no Google Play.", "Le montant final, la fréquence et les promotions seront affichés avant la confirmation dans Google Play.", "Endgültiger Betrag, Abrechnungsintervall und Aktionen werden vor der Bestätigung in Google Play angezeigt.", "Importo finale, frequenza e promozioni verranno mostrati prima della conferma in Google Play.", "最终金额、计费频率和优惠将在 Google Play 确认前显示。", "最終金額、請求頻度、プロモーションは Google Play で確定する前に表示されます。", "سيتم عرض المبلغ النهائي ودورية الفوترة والعروض قبل التأكيد في Google Play."),
        "choose_play" to listOf("Consultar y elegir en Google Play", "View and choose in Google Play", "Consultar e escolher no Google Play", "Consulter et choisir dans Google Play", "In Google Play ansehen und auswählen", "Consulta e scegli in Google Play", "在 Google Play 中查看并选择", "Google Play で確認して選択", "عرض واختيار في Google Play"),
        "manage_play" to listOf("Gestionar suscripciones en Google Play", "Manage subscriptions in Google Play", "Gerenciar assinaturas no Google Play", "Gérer les abonnements dans Google Play", "Abonnements in Google Play verwalten", "Gestisci abbonamenti in Google Play", "在 Google Play 中管理订阅", "Google Play でサブスクリプションを管理", "إدارة الاشتراكات في Google Play"),
        "local_unlock_notice" to listOf("Voxera no activa beneficios por un resultado local de compra. Una compra pendiente o no validada conserva el plan anterior.", "Voxera does not activate benefits from a local purchase result. A pending or unverified purchase keeps the previous plan.", "O Voxera não ativa benefícios com base em um resultado local de compra. Uma compra pendente ou não validada mantém o plano anterior.", "Voxera n'active pas les avantages à partir d'un résultat d'achat local. Un achat en attente ou non validé conserve le forfait précédent.", "Voxera aktiviert Vorteile nicht aufgrund eines lokalen Kaufergebnisses. Ein ausstehender oder nicht bestätigter Kauf behält den vorherigen Tarif.", "Voxera non attiva benefici da un risultato di acquisto locale. Un acquisto in sospeso o non verificato mantiene il piano precedente.", "Voxera 不会根据本地购买结果启用权益。待处理或未经验证的购买会保留原有方案。", "Voxera はローカルの購入結果だけでは特典を有効化しません。保留中または未検証の購入では以前のプランが維持されます。", "لا يقوم Voxera بتفعيل المزايا استنادًا إلى نتيجة شراء محلية. تحتفظ عملية الشراء المعلقة أو غير المتحقق منها بالخطة السابقة."),
        "status_initial" to listOf("Consulta tu suscripción con Voxera.", "Check your subscription with Voxera.", "Consulte sua assinatura com o Voxera.", "Consultez votre abonnement avec Voxera.", "Prüfe dein Abonnement mit Voxera.", "Controlla il tuo abbonamento con Voxera.", "通过 Voxera 查询你的订阅。", "Voxera でサブスクリプションを確認してください。", "تحقق من اشتراكك مع Voxera."),
        "status_active" to listOf("Suscripción activa, confirmada por Voxera.", "Active subscription, confirmed by Voxera.", "Assinatura ativa, confirmada pelo Voxera.", "Abonnement actif, confirmé par Voxera.", "Aktives Abonnement, von Voxera bestätigt.", "Abbonamento attivo, confermato da Voxera.", "订阅有效，已由 Voxera 确认。", "有効なサブスクリプションです。Voxera により確認済みです。", "الاشتراك نشط ومؤكد من Voxera."),
        "status_free" to listOf("Plan gratuito: sin suscripción activa.", "Free plan: no active subscription.", "Plano gratuito: nenhuma assinatura ativa.", "Forfait gratuit : aucun abonnement actif.", "Kostenloser Tarif: kein aktives Abonnement.", "Piano gratuito: nessun abbonamento attivo.", "免费方案：没有有效订阅。", "無料プラン：有効なサブスクリプションはありません。", "الخطة المجانية: لا يوجد اشتراك نشط."),
        "play_open_error" to listOf("No se encontró una aplicación para abrir Google Play.", "No application was found to open Google Play.", "Nenhum aplicativo foi encontrado para abrir o Google Play.", "Aucune application permettant d'ouvrir Google Play n'a été trouvée.", "Keine Anwendung zum Öffnen von Google Play gefunden.", "Nessuna applicazione disponibile per aprire Google Play.", "未找到可打开 Google Play 的应用。", "Google Play を開けるアプリが見つかりません。", "لم يتم العثور على تطبيق لفتح Google Play."),
        "purchase_initial" to listOf("Las nuevas compras dependen de Google Play y de la validación de Voxera.", "New purchases depend on Google Play and Voxera validation.", "Novas compras dependem do Google Play e da validação do Voxera.", "Les nouveaux achats dépendent de Google Play et de la validation Voxera.", "Neue Käufe hängen von Google Play und der Voxera-Validierung ab.", "I nuovi acquisti dipendono da Google Play e dalla convalida Voxera.", "新购买取决于 Google Play 和 Voxera 验证。", "新規購入は Google Play と Voxera の検証に依存します。", "تعتمد عمليات الشراء الجديدة على Google Play والتحقق من Voxera."),
        "purchase_unavailable" to listOf("No hay compras disponibles en esta instalación. El plan vigente puede consultarse y gestionarse en Google Play.", "Purchases are not available in this installation. The current plan can be viewed and managed in Google Play.", "As compras não estão disponíveis nesta instalação. O plano atual pode ser consultado e gerenciado no Google Play.", "Les achats ne sont pas disponibles dans cette installation. Le forfait actuel peut être consulté et géré dans Google Play.", "Käufe sind in dieser Installation nicht verfügbar. Der aktuelle Tarif kann in Google Play angesehen und verwaltet werden.", "Gli acquisti non sono disponibili in questa installazione. Il piano attuale può essere consultato e gestito in Google Play.", "此安装版本不支持购买。当前方案可在 Google Play 中查看和管理。", "このインストールでは購入できません。現在のプランは Google Play で確認・管理できます。", "المشتريات غير متاحة في هذا التثبيت. يمكن عرض الخطة الحالية وإدارتها في Google Play."),
    )

    /**
     * The set of ids that `text` can resolve without falling back to returning the id itself.
     */
    internal val requiredKeys: Set<String> = texts.keys

    // Unsupported languages fall back to English (index 1).
    private fun localeIndex(localeTag: String?): Int {
        // The normalized result is compared by exact equality against the codes in `supported`, so
        // it only matches when it equals one of those bare language codes.
        val language = NativeLocales.normalize(localeTag)
        // `indexOf` gives -1 for an absent code, `takeIf` turns that into null, and the elvis then
        // picks the English column. For example "de" gives 4, while "ko" gives -1 and then 1.
        return supported.indexOf(language).takeIf { it >= 0 } ?: 1
    }

    fun text(localeTag: String?, key: String): String {
        // An unknown id returns the id itself, so a missing entry shows up as raw text instead of
        // throwing.
        val values = texts[key] ?: return key
        val index = localeIndex(localeTag)
        // This guards lists shorter than `supported`. For example, with "ja" (index 7) and a list
        // of only 3 entries, entry 1 (English) is used; if even that is absent, the key is
        // returned.
        return values.getOrElse(index) { values.getOrElse(1) { key } }
    }

    /**
     * Each pair replaces every occurrence of "{name}" in the resolved text. For example,
     * `format("fr", "plan", "value" to "Pro")` gives "Forfait : Pro". Placeholders with no
     * matching pair stay as literal text, and pairs whose placeholder is absent have no effect.
     */
    fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
        var output = text(localeTag, key)
        // Pairs are applied one after another to the growing output, so a substituted value that
        // itself contains "{x}" is also replaced by a later pair named "x".
        for ((name, value) in args) output = output.replace("{$name}", value)
        return output
    }

    /**
     * Matches the incoming message exactly against the Spanish wording of four status texts and
     * returns that text in the requested locale. Any other string, including one already
     * translated, is returned unchanged, so calling this twice is harmless for the known messages.
     */
    fun screenStatus(localeTag: String?, value: String): String {
        return when (value) {
            "Consulta tu suscripción con Voxera." -> text(localeTag, "status_initial")
            "Suscripción activa, confirmada por Voxera." -> text(localeTag, "status_active")
            "Plan gratuito: sin suscripción activa." -> text(localeTag, "status_free")
            "No se encontró una aplicación para abrir Google Play." -> text(localeTag, "play_open_error")
            else -> value
        }
    }

    /**
     * Works the same way as `screenStatus` for the two purchase-availability messages. Its Spanish
     * literals must be kept in step with column 0 of `purchase_initial` and
     * `purchase_unavailable`.
     */
    fun purchaseStatus(localeTag: String?, value: String): String {
        return when (value) {
            "Las nuevas compras dependen de Google Play y de la validación de Voxera." -> text(localeTag, "purchase_initial")
            "No hay compras disponibles en esta instalación. El plan vigente puede consultarse y gestionarse en Google Play." -> text(localeTag, "purchase_unavailable")
            else -> value
        }
    }

    /**
     * Returns true only when every list has exactly as many entries as `supported` and the entry
     * in this locale's column is not blank. An unsupported tag resolves to the English column, so
     * it reports whether English is complete.
     */
    fun complete(localeTag: String): Boolean {
        val index = localeIndex(localeTag)
        // The size check runs first in the `&&`. Once a list's size equals `supported.size`,
        // `index` (always 0 to 8) is in range, so `it[index]` cannot throw; a short list yields
        // false before indexing.
        return texts.values.all { it.size == supported.size && it[index].isNotBlank() }
    }
}
