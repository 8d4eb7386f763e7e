/*
 * Supplies the translated strings for a local SMS inbox screen from one fixed, read-only table
 * that maps message keys to one string per language. Every lookup goes through text, which turns a
 * locale tag into a column index via NativeLocales.normalize and the supported list, and falls
 * back to the English column. format, category, risk and status are layered on top of text. format
 * fills placeholders, and the other three map raw classifier values or Spanish status sentences
 * onto table keys before the lookup. complete checks whether the table fully covers a locale, and
 * requiredKeys exposes the key set.
 */
package com.dordalix.voxera.nativepreview

/**
 * A singleton with no mutable state, so its functions can be called from any thread in any order
 * without setup.
 */
object NativeSmsInboxText {
    // Column order of every entry in texts; unknown locales fall back to English (index 1).
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Each list must hold exactly one entry per supported language, in the same order as
     * supported. The second entry of each list is the English text that lookups fall back to.
     * Adding a language means appending a string to every list here, not only to supported;
     * otherwise complete reports false.
     */
    private val texts: Map<String, List<String>> = mapOf(
        "status_local" to listOf(
            "La bandeja SMS pertenece a Android y permanece local.",
            "The SMS inbox belongs to Android and remains local.",
            "A caixa de entrada SMS pertence ao Android e permanece local.",
            "La boîte SMS appartient à Android et reste locale.",
            "Der SMS-Posteingang gehört zu Android und bleibt lokal.",
            "La casella SMS appartiene ad Android e rimane locale.",
            "SMS 收件箱属于 Android，并保留在本地。",
            "SMS受信箱はAndroidに属し、ローカルのままです。",
            "صندوق رسائل SMS تابع لنظام Android ويظل محليًا."
        ),
        "permission_denied" to listOf(
            "Android no autorizó leer SMS. Puedes compartir un mensaje con Voxera para analizarlo.",
            "Android did not authorize SMS reading. You can share a message with Voxera for analysis.",
            "O Android não autorizou a leitura de SMS. Você pode compartilhar uma mensagem com o Voxera para análise.",
            "Android n'a pas autorisé la lecture des SMS. Vous pouvez partager un message avec Voxera pour l'analyser.",
            "Android hat das Lesen von SMS nicht erlaubt. Du kannst eine Nachricht zur Analyse mit Voxera teilen.",
            "Android non ha autorizzato la lettura degli SMS. Puoi condividere un messaggio con Voxera per analizzarlo.",
            "Android 未授权读取 SMS。你可以主动与 Voxera 分享一条消息进行分析。",
            "AndroidがSMSの読み取りを許可していません。メッセージをVoxeraと共有して分析できます。",
            "لم يسمح Android بقراءة رسائل SMS. يمكنك مشاركة رسالة مع Voxera لتحليلها."
        ),
        "loaded" to listOf(
            "Consulta local de hasta 60 mensajes. No se envía ningún contenido al servidor.",
            "Local view of up to 60 messages. No content is sent to the server.",
            "Consulta local de até 60 mensagens. Nenhum conteúdo é enviado ao servidor.",
            "Consultation locale de 60 messages maximum. Aucun contenu n'est envoyé au serveur.",
            "Lokale Ansicht von bis zu 60 Nachrichten. Es werden keine Inhalte an den Server gesendet.",
            "Consultazione locale di un massimo di 60 messaggi. Nessun contenuto viene inviato al server.",
            "本地最多查看 60 条消息。不会向服务器发送任何内容。",
            "最大60件のメッセージをローカルで表示します。内容はサーバーに送信されません。",
            "عرض محلي لما يصل إلى 60 رسالة. لا يتم إرسال أي محتوى إلى الخادم."
        ),
        "revoked" to listOf(
            "Android revocó o restringió el permiso READ_SMS.",
            "Android revoked or restricted the READ_SMS permission.",
            "O Android revogou ou restringiu a permissão READ_SMS.",
            "Android a révoqué ou restreint l'autorisation READ_SMS.",
            "Android hat die READ_SMS-Berechtigung widerrufen oder eingeschränkt.",
            "Android ha revocato o limitato l'autorizzazione READ_SMS.",
            "Android 已撤销或限制 READ_SMS 权限。",
            "AndroidがREAD_SMS権限を取り消したか制限しました。",
            "قام Android بإلغاء أو تقييد إذن READ_SMS."
        ),
        "query_failed" to listOf(
            "Android no permitió consultar los mensajes.",
            "Android did not allow the messages to be queried.",
            "O Android não permitiu consultar as mensagens.",
            "Android n'a pas permis de consulter les messages.",
            "Android hat das Abfragen der Nachrichten nicht erlaubt.",
            "Android non ha consentito di consultare i messaggi.",
            "Android 不允许查询消息。",
            "Androidがメッセージの取得を許可しませんでした。",
            "لم يسمح Android بالاستعلام عن الرسائل."
        ),
        "no_sms_app" to listOf(
            "No hay una aplicación SMS para responder.",
            "No SMS app is available to reply.",
            "Não há um aplicativo SMS disponível para responder.",
            "Aucune application SMS n'est disponible pour répondre.",
            "Zum Antworten ist keine SMS-App verfügbar.",
            "Non è disponibile un'app SMS per rispondere.",
            "没有可用于回复的 SMS 应用。",
            "返信に利用できるSMSアプリがありません。",
            "لا يتوفر تطبيق SMS للرد."
        ),
        "title" to listOf(
            "SMS · bandeja local",
            "SMS · local inbox",
            "SMS · caixa local",
            "SMS · boîte locale",
            "SMS · lokaler Posteingang",
            "SMS · casella locale",
            "SMS · 本地收件箱",
            "SMS · ローカル受信箱",
            "SMS · صندوق محلي"
        ),
        "intro" to listOf(
            "Solo lectura con consentimiento. Clasificación local orientativa y verificación de enlaces cuando tú la solicitas.",
            "Read-only with consent. Local advisory classification and link verification only when you request it.",
            "Somente leitura com consentimento. Classificação local orientativa e verificação de links apenas quando você solicitar.",
            "Lecture seule avec consentement. Classification locale indicative et vérification des liens uniquement à votre demande.",
            "Nur Lesen mit Einwilligung. Lokale Orientierungsklassifizierung und Linkprüfung nur auf deine Anforderung.",
            "Sola lettura con consenso. Classificazione locale indicativa e verifica dei link solo quando la richiedi.",
            "经同意后只读。本地提供辅助分类，并仅在你主动请求时验证链接。",
            "同意のもとで読み取り専用です。ローカルで参考分類し、リンク検証は要求した場合のみ行います。",
            "للقراءة فقط بموافقتك. تصنيف إرشادي محلي والتحقق من الروابط فقط عند طلبك."
        ),
        "request_permission" to listOf(
            "Solicitar permiso de lectura SMS",
            "Request SMS read permission",
            "Solicitar permissão para ler SMS",
            "Demander l'autorisation de lire les SMS",
            "SMS-Leseberechtigung anfordern",
            "Richiedi autorizzazione lettura SMS",
            "请求 SMS 读取权限",
            "SMS読み取り権限を要求",
            "طلب إذن قراءة SMS"
        ),
        "permission_note" to listOf(
            "En algunos Android debes elegir una aplicación SMS predeterminada para obtener este permiso. Voxera no cambia tu aplicación por sí sola.",
            "On some Android versions you must choose a default SMS app to obtain this permission. Voxera does not change your app by itself.",
            "Em algumas versões do Android você deve escolher um aplicativo SMS padrão para obter esta permissão. O Voxera não altera seu aplicativo sozinho.",
            "Sur certaines versions d'Android, vous devez choisir une application SMS par défaut pour obtenir cette autorisation. Voxera ne la modifie pas automatiquement.",
            "Auf manchen Android-Versionen musst du eine Standard-SMS-App wählen, um diese Berechtigung zu erhalten. Voxera ändert deine App nicht selbstständig.",
            "Su alcune versioni di Android devi scegliere un'app SMS predefinita per ottenere questa autorizzazione. Voxera non cambia l'app autonomamente.",
            "在某些 Android 版本中，你必须选择默认 SMS 应用才能获得此权限。Voxera 不会自行更改你的应用。",
            "一部のAndroidでは、この権限を得るために既定のSMSアプリを選択する必要があります。Voxeraが勝手に変更することはありません。",
            "في بعض إصدارات Android يجب اختيار تطبيق SMS افتراضي للحصول على هذا الإذن. لا يغير Voxera تطبيقك تلقائيًا."
        ),
        "refresh" to listOf(
            "Actualizar bandeja",
            "Refresh inbox",
            "Atualizar caixa",
            "Actualiser la boîte",
            "Posteingang aktualisieren",
            "Aggiorna casella",
            "刷新收件箱",
            "受信箱を更新",
            "تحديث الصندوق"
        ),
        "unknown_sender" to listOf(
            "Remitente sin número",
            "Sender without a number",
            "Remetente sem número",
            "Expéditeur sans numéro",
            "Absender ohne Nummer",
            "Mittente senza numero",
            "无号码发件人",
            "番号のない送信者",
            "مرسل بلا رقم"
        ),
        "category_risk" to listOf(
            "Categoría: {category} · Señales heurísticas: {risk}",
            "Category: {category} · Heuristic signals: {risk}",
            "Categoria: {category} · Sinais heurísticos: {risk}",
            "Catégorie : {category} · Signaux heuristiques : {risk}",
            "Kategorie: {category} · Heuristische Signale: {risk}",
            "Categoria: {category} · Segnali euristici: {risk}",
            "类别：{category} · 启发式信号：{risk}",
            "カテゴリ：{category} · ヒューリスティック信号：{risk}",
            "الفئة: {category} · الإشارات الاستدلالية: {risk}"
        ),
        "verify_link" to listOf(
            "Verificar enlace",
            "Verify link",
            "Verificar link",
            "Vérifier le lien",
            "Link prüfen",
            "Verifica link",
            "验证链接",
            "リンクを検証",
            "التحقق من الرابط"
        ),
        "reply_android" to listOf(
            "Responder con Android",
            "Reply with Android",
            "Responder com Android",
            "Répondre avec Android",
            "Mit Android antworten",
            "Rispondi con Android",
            "使用 Android 回复",
            "Androidで返信",
            "الرد باستخدام Android"
        ),
        "category_otp" to listOf(
            "Código de verificación",
            "Verification code",
            "Código de verificação",
            "Code de vérification",
            "Bestätigungscode",
            "Codice di verifica",
            "验证码",
            "確認コード",
            "رمز التحقق"
        ),
        "category_transaction" to listOf(
            "Movimiento",
            "Transaction",
            "Movimentação",
            "Transaction",
            "Transaktion",
            "Movimento",
            "交易",
            "取引",
            "معاملة"
        ),
        "category_bill" to listOf(
            "Factura o recibo",
            "Bill or receipt",
            "Fatura ou recibo",
            "Facture ou reçu",
            "Rechnung oder Beleg",
            "Fattura o ricevuta",
            "账单或收据",
            "請求書または領収書",
            "فاتورة أو إيصال"
        ),
        "category_delivery" to listOf(
            "Entrega",
            "Delivery",
            "Entrega",
            "Livraison",
            "Lieferung",
            "Consegna",
            "配送",
            "配送",
            "توصيل"
        ),
        "category_travel" to listOf(
            "Viaje",
            "Travel",
            "Viagem",
            "Voyage",
            "Reise",
            "Viaggio",
            "旅行",
            "旅行",
            "سفر"
        ),
        "category_fraud" to listOf(
            "Posible fraude",
            "Possible fraud",
            "Possível fraude",
            "Fraude possible",
            "Möglicher Betrug",
            "Possibile frode",
            "可能的欺诈",
            "詐欺の可能性",
            "احتيال محتمل"
        ),
        "category_general" to listOf(
            "Mensaje",
            "Message",
            "Mensagem",
            "Message",
            "Nachricht",
            "Messaggio",
            "消息",
            "メッセージ",
            "رسالة"
        ),
        "risk_unknown" to listOf(
            "desconocido",
            "unknown",
            "desconhecido",
            "inconnu",
            "unbekannt",
            "sconosciuto",
            "未知",
            "不明",
            "غير معروف"
        ),
        "risk_low" to listOf(
            "bajo",
            "low",
            "baixo",
            "faible",
            "niedrig",
            "basso",
            "低",
            "低",
            "منخفض"
        ),
        "risk_medium" to listOf(
            "medio",
            "medium",
            "médio",
            "moyen",
            "mittel",
            "medio",
            "中",
            "中",
            "متوسط"
        ),
        "risk_high" to listOf(
            "alto",
            "high",
            "alto",
            "élevé",
            "hoch",
            "alto",
            "高",
            "高",
            "مرتفع"
        ),
        "risk_critical" to listOf(
            "crítico",
            "critical",
            "crítico",
            "critique",
            "kritisch",
            "critico",
            "严重",
            "重大",
            "حرج"
        )
    )

    /**
     * This is the live key set of texts, not a separate copy, so adding or removing an entry in
     * the map changes it automatically.
     */
    internal val requiredKeys = texts.keys

    /**
     * Resolves a message key for a locale. An unknown key returns the key string itself, so a typo
     * shows up on screen rather than throwing. Example: text("zz", "refresh") finds no match in
     * supported, uses index 1 and returns "Refresh inbox".
     */
    fun text(localeTag: String?, key: String): String {
        // A missing key short-circuits here before any locale work. Callers such as format then
        // operate on the raw key string.
        val values = texts[key] ?: return key
        // indexOf returns -1 when the normalized tag is not one of the nine codes, including when
        // localeTag is null and normalize yields something unsupported. takeIf turns that -1 into
        // null, so the elvis operator picks English.
        val index = supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1
        // This guards against a list shorter than supported. The code falls back first to the
        // English entry, then to the key itself, so a short or empty list never throws
        // IndexOutOfBounds.
        return values.getOrElse(index) { values.getOrElse(1) { key } }
    }

    /**
     * Replaces each {name} placeholder with its value, applying the pairs in argument order and
     * replacing every occurrence. A placeholder with no matching pair stays literally in the
     * output. Example: format("es", "category_risk", "category" to "Entrega", "risk" to "alto")
     * gives "Categoría: Entrega · Señales heurísticas: alto".
     */
    fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
        var text = text(localeTag, key)
        // Replacements are sequential, so if an earlier value itself contains text such as {risk},
        // a later pair will substitute into it. Pass values in an order that accounts for this.
        args.forEach { (name, value) -> text = text.replace("{$name}", value) }
        return text
    }

    /**
     * Matches the raw category value exactly and case-sensitively. Anything unrecognized,
     * including an empty string or "OTP" in capitals, is shown as the general "Message" label
     * rather than being passed through.
     */
    fun category(localeTag: String?, value: String): String =
        when (value) {
            "otp" -> text(localeTag, "category_otp")
            "transaction" -> text(localeTag, "category_transaction")
            "bill" -> text(localeTag, "category_bill")
            "delivery" -> text(localeTag, "category_delivery")
            "travel" -> text(localeTag, "category_travel")
            "fraud" -> text(localeTag, "category_fraud")
            else -> text(localeTag, "category_general")
        }

    /**
     * Accepts risk levels in English or Spanish, both with and without the accent on critical. The
     * value is lowercased first, so "ALTO" maps to risk_high and shows as "high" for an English
     * locale. Unlike category, an unrecognized value is returned unchanged and untranslated.
     */
    fun risk(localeTag: String?, value: String): String =
        when (value.lowercase()) {
            "low", "bajo" -> text(localeTag, "risk_low")
            "medium", "medio" -> text(localeTag, "risk_medium")
            "high", "alto" -> text(localeTag, "risk_high")
            "critical", "crítico", "critico" -> text(localeTag, "risk_critical")
            "unknown", "desconocido" -> text(localeTag, "risk_unknown")
            else -> value
        }

    /**
     * Recognizes status strings produced in Spanish and re-translates them by key. Each literal
     * must stay identical to the Spanish entry of its key in texts. If that entry is edited
     * without updating the literal here, the status passes through in Spanish for every locale.
     * Any other string, including an English status, is returned as is.
     */
    fun status(localeTag: String?, value: String): String =
        when (value) {
            "La bandeja SMS pertenece a Android y permanece local." ->
                text(localeTag, "status_local")
            "Android no autorizó leer SMS. Puedes compartir un mensaje con Voxera para analizarlo." ->
                text(localeTag, "permission_denied")
            "Android no permitió consultar los mensajes." ->
                text(localeTag, "query_failed")
            "No hay una aplicación SMS para responder." ->
                text(localeTag, "no_sms_app")
            "Consulta local de hasta 60 mensajes. No se envía ningún contenido al servidor." ->
                text(localeTag, "loaded")
            "Android revocó o restringió el permiso READ_SMS." ->
                text(localeTag, "revoked")
            else -> value
        }

    /**
     * Reports whether the table fully covers one locale. An unsupported tag resolves to English,
     * the same way text does, so for such a tag this checks the English column.
     */
    fun complete(localeTag: String): Boolean {
        // This must compute the index the same way as text. Otherwise complete could validate a
        // different column than the one users actually see.
        val index = supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1
        // The size check comes first and && short-circuits, so values[index] is only read when the
        // list has all nine entries and the index is in range. A blank or whitespace-only
        // translation in any key makes the result false.
        return texts.values.all { values ->
            values.size == supported.size && values[index].isNotBlank()
        }
    }
}
