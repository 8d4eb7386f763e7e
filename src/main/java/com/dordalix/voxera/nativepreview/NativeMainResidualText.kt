/*
 * Holds per-language label strings for the preview screens in one nested map, keyed first by
 * language tag and then by text key, and answers lookups against it. Both text and complete pass
 * the caller's tag through NativeLocales.normalize before indexing, so the outer keys must match
 * what that function returns. The English map serves two roles: it is the fallback for text, and
 * its keys are the list that complete insists on. Adding a key only to English keeps text working
 * everywhere but makes complete report false for every other language.
 */
package com.dordalix.voxera.nativepreview

/** Localized copy for the native preview screens, falling back to English. */
internal object NativeMainResidualText {
    /**
     * The outer key is a language tag and the inner key a text id. Values are returned verbatim,
     * with no placeholders or formatting arguments.
     */
    private val texts = mapOf(
        "es" to mapOf("native_preview" to "Diseño nativo • vista preliminar", "design_preview_notice" to "Pantalla de diseño. La operación real se habilitará únicamente tras portar y probar el contrato de servicio.", "rights_reserved" to "Todos los derechos reservados 2026 · studio.example", "local_category" to "Categoría local", "heuristic_signals" to "Señales heurísticas", "unknown" to "desconocido", "reputation_checked" to "Reputación consultada", "observed_destination" to "Destino observado", "observed_redirects" to "Redirecciones observadas", "unverifiable" to "no verificable", "yes" to "sí", "no" to "no", "external_sos_contacts" to "Contactos SOS externos"),
        "en" to mapOf("native_preview" to "Native design • preview", "design_preview_notice" to "Design preview. Real operation is enabled only after the service contract has been ported and tested.", "rights_reserved" to "All rights reserved 2026 · studio.example", "local_category" to "Local category", "heuristic_signals" to "Heuristic signals", "unknown" to "unknown", "reputation_checked" to "Reputation checked", "observed_destination" to "Observed destination", "observed_redirects" to "Observed redirects", "unverifiable" to "not verifiable", "yes" to "yes", "no" to "no", "external_sos_contacts" to "External SOS contacts"),
        "pt" to mapOf("native_preview" to "Design nativo • prévia", "design_preview_notice" to "Tela de prévia. A operação real só será habilitada depois que o contrato de serviço for migrado e testado.", "rights_reserved" to "Todos os direitos reservados 2026 · studio.example", "local_category" to "Categoria local", "heuristic_signals" to "Sinais heurísticos", "unknown" to "desconhecido", "reputation_checked" to "Reputação consultada", "observed_destination" to "Destino observado", "observed_redirects" to "Redirecionamentos observados", "unverifiable" to "não verificável", "yes" to "sim", "no" to "não", "external_sos_contacts" to "Contatos SOS externos"),
        "fr" to mapOf("native_preview" to "Conception native • aperçu", "design_preview_notice" to "Écran d'aperçu. Le fonctionnement réel ne sera activé qu'après le portage et le test du contrat de service.", "rights_reserved" to "Tous droits réservés 2026 · studio.example", "local_category" to "Catégorie locale", "heuristic_signals" to "Signaux heuristiques", "unknown" to "inconnu", "reputation_checked" to "Réputation vérifiée", "observed_destination" to "Destination observée", "observed_redirects" to "Redirections observées", "unverifiable" to "non vérifiable", "yes" to "oui", "no" to "non", "external_sos_contacts" to "Contacts SOS externes"),
        "de" to mapOf("native_preview" to "Native Ansicht • Vorschau", "design_preview_notice" to "Designvorschau. Der reale Betrieb wird erst aktiviert, nachdem der Servicevertrag portiert und getestet wurde.", "rights_reserved" to "Alle Rechte vorbehalten 2026 · studio.example", "local_category" to "Lokale Kategorie", "heuristic_signals" to "Heuristische Signale", "unknown" to "unbekannt", "reputation_checked" to "Reputation geprüft", "observed_destination" to "Beobachtetes Ziel", "observed_redirects" to "Beobachtete Weiterleitungen", "unverifiable" to "nicht überprüfbar", "yes" to "ja", "no" to "nein", "external_sos_contacts" to "Externe SOS-Kontakte"),
        "it" to mapOf("native_preview" to "Design nativo • anteprima", "design_preview_notice" to "Schermata di anteprima. Il funzionamento reale sarà abilitato solo dopo il porting e il test del contratto di servizio.", "rights_reserved" to "Tutti i diritti riservati 2026 · studio.example", "local_category" to "Categoria locale", "heuristic_signals" to "Segnali euristici", "unknown" to "sconosciuto", "reputation_checked" to "Reputazione verificata", "observed_destination" to "Destinazione osservata", "observed_redirects" to "Reindirizzamenti osservati", "unverifiable" to "non verificabile", "yes" to "sì", "no" to "no", "external_sos_contacts" to "Contatti SOS esterni"),
        "zh" to mapOf("native_preview" to "原生设计 • 预览", "design_preview_notice" to "设计预览。只有在服务契约完成迁移和测试后才会启用实际功能。", "rights_reserved" to "版权所有 2026 · studio.example", "local_category" to "本地类别", "heuristic_signals" to "启发式信号", "unknown" to "未知", "reputation_checked" to "已检查信誉", "observed_destination" to "观察到的目标地址", "observed_redirects" to "观察到的重定向", "unverifiable" to "无法验证", "yes" to "是", "no" to "否", "external_sos_contacts" to "外部 SOS 联系人"),
        "ja" to mapOf("native_preview" to "ネイティブデザイン • プレビュー", "design_preview_notice" to "デザインプレビューです。サービス契約の移植とテストが完了した後に実際の動作が有効になります。", "rights_reserved" to "All rights reserved 2026 · studio.example", "local_category" to "ローカルカテゴリ", "heuristic_signals" to "ヒューリスティック信号", "unknown" to "不明", "reputation_checked" to "評価確認済み", "observed_destination" to "確認された転送先", "observed_redirects" to "確認されたリダイレクト", "unverifiable" to "確認不能", "yes" to "はい", "no" to "いいえ", "external_sos_contacts" to "外部 SOS 連絡先"),
        "ar" to mapOf("native_preview" to "تصميم أصلي • معاينة", "design_preview_notice" to "شاشة معاينة للتصميم. يتم تفعيل التشغيل الفعلي فقط بعد نقل عقد الخدمة واختباره.", "rights_reserved" to "جميع الحقوق محفوظة 2026 · studio.example", "local_category" to "التصنيف المحلي", "heuristic_signals" to "الإشارات الاستدلالية", "unknown" to "غير معروف", "reputation_checked" to "تم فحص السمعة", "observed_destination" to "الوجهة المرصودة", "observed_redirects" to "عمليات إعادة التوجيه المرصودة", "unverifiable" to "غير قابل للتحقق", "yes" to "نعم", "no" to "لا", "external_sos_contacts" to "جهات اتصال SOS الخارجية"),
    )

    /**
     * This is read once from the English map's keys when the object initializes. If the English
     * entry were absent, the set would be empty, and complete would then return true for any
     * language that has a map, because all on an empty set is true.
     */
    internal val requiredKeys: Set<String> = texts["en"]?.keys ?: emptySet()

    /**
     * The lookup has three steps: the normalized language's map, then the English map, then the
     * key itself. For a key absent from every map, such as "missing_label", the result is
     * "missing_label" for any tag, so a mistyped key shows up on screen rather than throwing.
     */
    fun text(localeTag: String?, key: String): String =
        texts[NativeLocales.normalize(localeTag)]?.get(key) ?: texts["en"]?.get(key) ?: key

    fun complete(localeTag: String): Boolean {
        // A tag whose normalized form has no map fails here. By contrast, text would serve English
        // for the same tag.
        val values = texts[NativeLocales.normalize(localeTag)] ?: return false
        // A blank value counts as missing, so an empty or whitespace-only entry fails this check
        // even though text would return it as is.
        return requiredKeys.all { values[it]?.isNotBlank() == true }
    }
}
