/*
 * Supplies the localized strings for the profile privacy screen in nine languages, held as one map
 * from a message key to a list of translations in a fixed language order. A lookup turns a locale
 * tag into a column index by passing it through NativeLocales.normalize and finding the result in
 * the supported list. It then picks that column from the key's list, falling back to the English
 * column and finally to the key itself. format builds on text by substituting {name} placeholders,
 * status maps known Spanish status literals to their localized key, and complete checks one
 * locale's column for gaps.
 */
package com.dordalix.voxera.nativepreview

/**
 * Holds no mutable state, so each function derives its result only from the fixed map and its own
 * arguments.
 */
object NativeProfilePrivacyText {
    /**
     * Position in this list is the column index into every translation list, so its order must
     * match the parameter order of list(). For example, "fr" at position 3 selects the fourth
     * string of each entry, and position 1 ("en") is the fallback column.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Each key maps to one string per language because every entry is built through list().
     * Entries containing {count} or {value} are templates meant for format rather than text.
     */
    private val texts: Map<String, List<String>> = mapOf(
        "checking" to list(
            "Consultando preferencias reales...", "Checking your real preferences...",
            "Consultando preferências reais...", "Consultation de vos préférences réelles...",
            "Deine tatsächlichen Einstellungen werden geprüft...",
            "Verifica delle preferenze effettive...",
            "正在查询实际偏好设置...", "実際の設定を確認しています...",
            "جارٍ التحقق من تفضيلاتك الفعلية..."
        ),
        "login_required" to list(
            "Inicia sesión en Cuenta Voxera.", "Sign in to your Voxera Account.",
            "Entre na sua Conta Voxera.", "Connectez-vous à votre compte Voxera.",
            "Melde dich bei deinem Voxera-Konto an.", "Accedi al tuo account Voxera.",
            "请登录你的 Voxera 账户。", "Voxera アカウントにログインしてください。",
            "سجّل الدخول إلى حساب Voxera."
        ),
        "confirmed" to list(
            "Preferencias confirmadas por Voxera.", "Preferences confirmed by Voxera.",
            "Preferências confirmadas pelo Voxera.", "Préférences confirmées par Voxera.",
            "Einstellungen von Voxera bestätigt.", "Preferenze confermate da Voxera.",
            "偏好设置已由 Voxera 确认。", "設定は Voxera により確認されました。",
            "تم تأكيد التفضيلات بواسطة Voxera."
        ),
        "server_confirmed" to list(
            "Preferencia de privacidad confirmada por el servidor.",
            "Privacy preference confirmed by the server.",
            "Preferência de privacidade confirmada pelo servidor.",
            "Préférence de confidentialité confirmée par le serveur.",
            "Datenschutzeinstellung vom Server bestätigt.",
            "Preferenza sulla privacy confermata dal server.",
            "隐私偏好设置已由服务器确认。", "プライバシー設定はサーバーにより確認されました。",
            "تم تأكيد تفضيل الخصوصية بواسطة الخادم."
        ),
        "updated" to list(
            "Preferencias de privacidad actualizadas.",
            "Privacy preferences updated.",
            "Preferências de privacidade atualizadas.",
            "Préférences de confidentialité mises à jour.",
            "Datenschutzeinstellungen aktualisiert.",
            "Preferenze sulla privacy aggiornate.",
            "隐私偏好设置已更新。", "プライバシー設定を更新しました。",
            "تم تحديث تفضيلات الخصوصية."
        ),
        "title" to list(
            "Privacidad de perfil", "Profile privacy", "Privacidade do perfil",
            "Confidentialité du profil", "Profil-Datenschutz", "Privacy del profilo",
            "个人资料隐私", "プロフィールのプライバシー", "خصوصية الملف الشخصي"
        ),
        "general_controls" to list(
            "Controles generales", "General controls", "Controles gerais",
            "Contrôles généraux", "Allgemeine Einstellungen", "Controlli generali",
            "常规控制", "一般設定", "عناصر التحكم العامة"
        ),
        "premium_privacy" to list(
            "Privacidad Premium", "Premium privacy", "Privacidade Premium",
            "Confidentialité Premium", "Premium-Datenschutz", "Privacy Premium",
            "Premium 隐私", "Premium プライバシー", "خصوصية Premium"
        ),
        "private_search" to list(
            "Búsqueda privada", "Private Search", "Pesquisa privada",
            "Recherche privée", "Private Suche", "Ricerca privata", "私密搜索",
            "プライベート検索", "البحث الخاص"
        ),
        "private_search_desc" to list(
            "Evita registrar aperturas de perfil cuando navegas de forma privada.",
            "Avoid recording profile opens while browsing privately.",
            "Evita registrar aberturas de perfil durante a navegação privada.",
            "Évite d'enregistrer les ouvertures de profil lors de la navigation privée.",
            "Verhindert die Erfassung von Profilaufrufen beim privaten Browsen.",
            "Evita di registrare le aperture del profilo durante la navigazione privata.",
            "私密浏览时避免记录个人资料打开操作。",
            "プライベート閲覧中はプロフィールを開いた記録を残しません。",
            "يمنع تسجيل فتح الملفات الشخصية أثناء التصفح الخاص."
        ),
        "share_availability" to list(
            "Compartir disponibilidad", "Share Availability", "Compartilhar disponibilidade",
            "Partager la disponibilité", "Verfügbarkeit teilen", "Condividi disponibilità",
            "共享在线状态", "利用状況を共有", "مشاركة حالة التوفر"
        ),
        "visit_notifications" to list(
            "Notificaciones de visitas", "Visit notifications", "Notificações de visitas",
            "Notifications de visites", "Besuchsbenachrichtigungen", "Notifiche delle visite",
            "访问通知", "訪問通知", "إشعارات الزيارات"
        ),
        "visit_notifications_desc" to list(
            "Permite registrar una visita únicamente bajo las reglas de consentimiento del servidor.",
            "Allows a visit to be recorded only under the server's consent rules.",
            "Permite registrar uma visita somente de acordo com as regras de consentimento do servidor.",
            "Permet d'enregistrer une visite uniquement selon les règles de consentement du serveur.",
            "Erlaubt die Erfassung eines Besuchs nur gemäß den Einwilligungsregeln des Servers.",
            "Consente di registrare una visita solo secondo le regole di consenso del server.",
            "仅允许按照服务器的同意规则记录访问。",
            "サーバーの同意ルールに従う場合のみ訪問を記録します。",
            "يسمح بتسجيل الزيارة فقط وفق قواعد موافقة الخادم."
        ),
        "share_profile_visits" to list(
            "Compartir mis visitas de perfil", "Share my profile visits",
            "Compartilhar minhas visitas de perfil", "Partager mes visites de profil",
            "Meine Profilbesuche teilen", "Condividi le mie visite al profilo",
            "共享我的个人资料访问", "自分のプロフィール訪問を共有",
            "مشاركة زياراتي للملف الشخصي"
        ),
        "share_profile_visits_desc" to list(
            "Permite contribuir visitas explícitas; desactivarlo revoca esa participación.",
            "Allows explicit visit contributions; disabling it revokes that participation.",
            "Permite contribuir com visitas explícitas; desativar revoga essa participação.",
            "Permet de contribuer des visites explicites ; la désactivation révoque cette participation.",
            "Ermöglicht ausdrückliche Besuchsbeiträge; das Deaktivieren widerruft diese Teilnahme.",
            "Consente contributi espliciti alle visite; disattivarlo revoca tale partecipazione.",
            "允许明确贡献访问记录；关闭后将撤销该参与。",
            "明示的な訪問情報の提供を許可し、無効化するとその参加を取り消します。",
            "يسمح بالمساهمة الصريحة بالزيارات؛ وتعطيله يلغي تلك المشاركة."
        ),
        "incognito" to list(
            "Modo incógnito", "Incognito mode", "Modo anônimo", "Mode incognito",
            "Inkognito-Modus", "Modalità incognito", "隐身模式", "シークレットモード",
            "وضع التصفح الخفي"
        ),
        "premium_active" to list(
            "Plan Premium activo.", "Premium plan active.", "Plano Premium ativo.",
            "Forfait Premium actif.", "Premium-Tarif aktiv.", "Piano Premium attivo.",
            "Premium 方案已启用。", "Premium プランは有効です。", "خطة Premium نشطة."
        ),
        "premium_required" to list(
            "Las fechas de visitas y el modo incógnito requieren Premium.",
            "Visit dates and incognito mode require Premium.",
            "As datas das visitas e o modo anônimo exigem Premium.",
            "Les dates de visite et le mode incognito nécessitent Premium.",
            "Besuchsdaten und Inkognito-Modus erfordern Premium.",
            "Le date delle visite e la modalità incognito richiedono Premium.",
            "访问日期和隐身模式需要 Premium。",
            "訪問日とシークレットモードには Premium が必要です。",
            "تتطلب تواريخ الزيارات ووضع التصفح الخفي Premium."
        ),
        "visits_30d" to list(
            "Visitas registradas en los últimos 30 días: {count}",
            "Visits recorded in the last 30 days: {count}",
            "Visitas registradas nos últimos 30 dias: {count}",
            "Visites enregistrées au cours des 30 derniers jours : {count}",
            "Erfasste Besuche in den letzten 30 Tagen: {count}",
            "Visite registrate negli ultimi 30 giorni: {count}",
            "过去 30 天记录的访问次数：{count}", "過去30日間に記録された訪問数：{count}",
            "الزيارات المسجلة خلال آخر 30 يومًا: {count}"
        ),
        "visitor_identity_hidden" to list(
            "Por privacidad, Voxera no revela la identidad de quien visitó tu perfil.",
            "For privacy, Voxera does not reveal the identity of anyone who visited your profile.",
            "Por privacidade, o Voxera não revela a identidade de quem visitou seu perfil.",
            "Pour protéger la confidentialité, Voxera ne révèle pas l'identité des personnes ayant visité votre profil.",
            "Aus Datenschutzgründen zeigt Voxera nicht die Identität der Personen, die dein Profil besucht haben.",
            "Per privacy, Voxera non rivela l'identità di chi ha visitato il tuo profilo.",
            "为保护隐私，Voxera 不会透露访问你个人资料的人员身份。",
            "プライバシー保護のため、Voxera はプロフィールを訪問した人の身元を明らかにしません。",
            "حفاظًا على الخصوصية، لا يكشف Voxera هوية من زار ملفك الشخصي."
        ),
        "visit" to list(
            "Visita: {value}", "Visit: {value}", "Visita: {value}", "Visite : {value}",
            "Besuch: {value}", "Visita: {value}", "访问：{value}", "訪問：{value}",
            "زيارة: {value}"
        ),
        "security_notice" to list(
            "El modo incógnito y la búsqueda privada no alteran las políticas de seguridad, auditoría ni protección contra abuso.",
            "Incognito mode and private search do not alter security, auditing, or abuse-protection policies.",
            "O modo anônimo e a pesquisa privada não alteram as políticas de segurança, auditoria ou proteção contra abuso.",
            "Le mode incognito et la recherche privée ne modifient pas les politiques de sécurité, d'audit ou de protection contre les abus.",
            "Inkognito-Modus und private Suche ändern weder Sicherheits-, Audit- noch Missbrauchsschutzrichtlinien.",
            "La modalità incognito e la ricerca privata non modificano le politiche di sicurezza, audit o protezione dagli abusi.",
            "隐身模式和私密搜索不会更改安全、审计或防滥用策略。",
            "シークレットモードとプライベート検索は、セキュリティ、監査、不正利用防止ポリシーを変更しません。",
            "لا يغيّر وضع التصفح الخفي والبحث الخاص سياسات الأمان أو التدقيق أو الحماية من إساءة الاستخدام."
        ),
        "refresh" to list(
            "Actualizar", "Refresh", "Atualizar", "Actualiser", "Aktualisieren",
            "Aggiorna", "刷新", "更新", "تحديث"
        )
    )

    /**
     * Fixes the column layout by storing the arguments in the same order as supported. A
     * translation passed in the wrong position silently appears under another language rather than
     * failing. The parameter nativeZh fills the column matched by "zh".
     */
    private fun list(
        es: String,
        en: String,
        pt: String,
        fr: String,
        de: String,
        it: String,
        nativeZh: String,
        ja: String,
        ar: String
    ) = listOf(es, en, pt, fr, de, it, nativeZh, ja, ar)

    /**
     * Mirrors the key set of texts exactly, so adding an entry to the map also adds a required key
     * visible inside the module.
     */
    internal val requiredKeys: Set<String> = texts.keys

    // Unsupported locales fall back to English.
    private fun index(localeTag: String?): Int {
        // The normalized result, not the raw tag, is what gets compared against supported, so
        // whatever form normalize returns decides the column; a null tag is handed to normalize as
        // is.
        val locale = NativeLocales.normalize(localeTag)
        // indexOf yields -1 for any code not in the list, which takeIf turns into null and the
        // elvis replaces with 1. So a normalized "ko" would read the English column, while "ja"
        // reads column 7.
        return supported.indexOf(locale).takeIf { it >= 0 } ?: 1
    }

    /**
     * An unknown key returns the key string itself, so a mistyped key shows up on screen as the
     * raw key instead of throwing.
     */
    fun text(localeTag: String?, key: String): String =
        texts[key]?.let { values ->
            val index = index(localeTag)
            // The two getOrElse steps guard against a list shorter than supported: a missing
            // column falls back to English at index 1, and if that is missing too, the key is
            // returned.
            values.getOrElse(index) { values.getOrElse(1) { key } }
        } ?: key

    /**
     * args are name-to-replacement pairs; for example, format("en", "visits_30d", "count" to "12")
     * yields "Visits recorded in the last 30 days: 12".
     */
    fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
        var value = text(localeTag, key)
        // Each pair replaces every occurrence of its {name} token, in argument order, so a
        // replacement that itself contains a later placeholder token would be substituted again.
        // Placeholders with no matching pair remain literally in the result.
        args.forEach { (name, replacement) ->
            value = value.replace("{$name}", replacement)
        }
        return value
    }

    /**
     * Translates a status message that arrives as one of these Spanish literals into the caller's
     * locale by mapping it to its key. Any other string, including the same messages in another
     * language, is returned unchanged. Editing a Spanish entry in texts does not update these
     * literals.
     */
    fun status(localeTag: String?, value: String): String = when (value) {
        "Consultando preferencias reales..." -> text(localeTag, "checking")
        "Inicia sesión en Cuenta Voxera." -> text(localeTag, "login_required")
        "Preferencias confirmadas por Voxera." -> text(localeTag, "confirmed")
        "Preferencia de privacidad confirmada por el servidor." ->
            text(localeTag, "server_confirmed")
        "Preferencias de privacidad actualizadas." -> text(localeTag, "updated")
        else -> value
    }

    /**
     * Reports true only when every entry has one string per supported language and a non-blank
     * string in this locale's column.
     */
    fun complete(localeTag: String): Boolean {
        // Because index falls back to 1, an unsupported tag is checked against the English column
        // and can still report true.
        val index = index(localeTag)
        return texts.values.all {
            // The size test comes first so that && short-circuits before it[index] on a short
            // list, giving false instead of an IndexOutOfBoundsException.
            it.size == supported.size && it[index].isNotBlank()
        }
    }
}
