/*
 * Supplies translated titles and descriptions for the native menu entries from one fixed table of
 * languages, each mapping string keys to display text. The lookup in text passes the caller's
 * locale tag through NativeLocales.normalize and uses the result to pick a language table. It then
 * reads the key from that table. The English table is the reference: it defines requiredKeys,
 * which complete checks another language against. Nothing here is written after initialization, so
 * callers can use either function in any order.
 */
package com.dordalix.voxera.nativepreview

/**
 * As a Kotlin object this is a single shared instance, and its tables are built once, on first
 * access to any member. Both functions only read the tables, so calling them repeatedly or from
 * several places returns the same strings for the same arguments. Adding a menu entry means adding
 * its key to the English table first, because that table alone decides which keys complete
 * requires. After that, add the key to every other language table.
 */
object NativeMenuText {
    /**
     * The outer keys are the short language codes es, en, pt, fr, de, it, zh, ja and ar. Lookups
     * index this map with whatever NativeLocales.normalize returns, so a code added here is
     * reached only if normalize can produce exactly that string. Otherwise the lookup misses and
     * text falls through to English. Each inner table is built with mapOf, which keeps the last
     * pair when a key repeats. A key duplicated by mistake in one language therefore silently
     * replaces the earlier text instead of failing. The English table holds 17 title and
     * description pairs, 34 keys in all.
     */
    private val values = mapOf(
        "es" to mapOf(
            "welcome_guide_title" to "Bienvenida y guía", "welcome_guide_desc" to "Ver de nuevo la bienvenida y el recorrido de Voxera",
            "interactive_guide_title" to "Guía interactiva", "interactive_guide_desc" to "Permisos, Aegis V3 y recorrido de Voxera",
            "secure_inbox_title" to "Bandeja cifrada", "secure_inbox_desc" to "Mensajes recibidos y guardados con Aegis V3",
            "account_title" to "Cuenta Voxera", "account_desc" to "Acceso Firebase y sesión STAGING",
            "avatar_title" to "Foto de perfil", "avatar_desc" to "Seleccionar, publicar o borrar tu avatar",
            "family_title" to "Voxera Family", "family_desc" to "Protección familiar, SOS y ubicación",
            "call_history_title" to "Historial de llamadas", "call_history_desc" to "Registro local del teléfono con tu autorización",
            "sms_inbox_title" to "Bandeja SMS", "sms_inbox_desc" to "Mensajes locales, enlaces y análisis sin subir contenido",
            "security_title" to "Seguridad", "security_desc" to "Controles de privacidad y acceso", "settings_title" to "Ajustes", "settings_desc" to "Preferencias, accesibilidad y apariencia",
            "billing_title" to "Suscripciones", "billing_desc" to "Plan actual y gestión de pagos", "scam_alerts_title" to "Alertas de estafas", "scam_alerts_desc" to "Reportes, votos y denuncias moderados",
            "family_status_title" to "Estados familiares", "family_status_desc" to "Publicaciones de 24 horas para tu grupo", "profile_privacy_title" to "Privacidad del perfil", "profile_privacy_desc" to "Visitas e incógnito según suscripción",
            "sos_title" to "SOS gratuito", "sos_desc" to "Contactos de emergencia y activación consciente", "family_protection_title" to "Protección familiar", "family_protection_desc" to "Miembros, invitaciones y ubicación con consentimiento",
            "family_alerts_title" to "Alertas familiares", "family_alerts_desc" to "SOS y eventos reales recibidos por tus integrantes",
        ),
        "en" to mapOf(
            "welcome_guide_title" to "Welcome and guide", "welcome_guide_desc" to "View the welcome screen and Voxera walkthrough again",
            "interactive_guide_title" to "Interactive guide", "interactive_guide_desc" to "Permissions, Aegis V3 and Voxera walkthrough",
            "secure_inbox_title" to "Encrypted inbox", "secure_inbox_desc" to "Messages received and stored with Aegis V3",
            "account_title" to "Voxera account", "account_desc" to "Firebase access and STAGING session",
            "avatar_title" to "Profile photo", "avatar_desc" to "Select, publish or delete your avatar",
            "family_title" to "Voxera Family", "family_desc" to "Family protection, SOS and location",
            "call_history_title" to "Call history", "call_history_desc" to "Local phone history with your authorization",
            "sms_inbox_title" to "SMS inbox", "sms_inbox_desc" to "Local messages, links and analysis without uploading content",
            "security_title" to "Security", "security_desc" to "Privacy and access controls",
            "settings_title" to "Settings", "settings_desc" to "Preferences, accessibility and appearance",
            "billing_title" to "Subscriptions", "billing_desc" to "Current plan and payment management",
            "scam_alerts_title" to "Scam alerts", "scam_alerts_desc" to "Moderated reports, votes and complaints",
            "family_status_title" to "Family status", "family_status_desc" to "24-hour posts for your group",
            "profile_privacy_title" to "Profile privacy", "profile_privacy_desc" to "Visits and incognito controls according to subscription",
            "sos_title" to "Free SOS", "sos_desc" to "Emergency contacts and deliberate activation",
            "family_protection_title" to "Family protection", "family_protection_desc" to "Members, invitations and location with consent",
            "family_alerts_title" to "Family alerts", "family_alerts_desc" to "SOS and real events received by your family members",
        ),
        "pt" to mapOf(
            "welcome_guide_title" to "Boas-vindas e guia", "welcome_guide_desc" to "Veja novamente as boas-vindas e o percurso do Voxera",
            "interactive_guide_title" to "Guia interativo", "interactive_guide_desc" to "Permissões, Aegis V3 e percurso do Voxera",
            "secure_inbox_title" to "Caixa criptografada", "secure_inbox_desc" to "Mensagens recebidas e armazenadas com Aegis V3",
            "account_title" to "Conta Voxera", "account_desc" to "Acesso Firebase e sessão STAGING",
            "avatar_title" to "Foto do perfil", "avatar_desc" to "Selecionar, publicar ou excluir seu avatar",
            "family_title" to "Família Voxera", "family_desc" to "Proteção familiar, SOS e localização",
            "call_history_title" to "Histórico de chamadas", "call_history_desc" to "Registro local do telefone com sua autorização",
            "sms_inbox_title" to "Caixa de SMS", "sms_inbox_desc" to "Mensagens locais, links e análise sem enviar conteúdo",
            "security_title" to "Segurança", "security_desc" to "Controles de privacidade e acesso",
            "settings_title" to "Configurações", "settings_desc" to "Preferências, acessibilidade e aparência",
            "billing_title" to "Assinaturas", "billing_desc" to "Plano atual e gerenciamento de pagamentos",
            "scam_alerts_title" to "Alertas de fraude", "scam_alerts_desc" to "Relatórios, votos e denúncias moderados",
            "family_status_title" to "Status familiares", "family_status_desc" to "Publicações de 24 horas para seu grupo",
            "profile_privacy_title" to "Privacidade do perfil", "profile_privacy_desc" to "Visitas e modo incógnito conforme a assinatura",
            "sos_title" to "SOS gratuito", "sos_desc" to "Contatos de emergência e ativação consciente",
            "family_protection_title" to "Proteção familiar", "family_protection_desc" to "Membros, convites e localização com consentimento",
            "family_alerts_title" to "Alertas familiares", "family_alerts_desc" to "SOS e eventos reais recebidos pelos integrantes",
        ),
        "fr" to mapOf(
            "welcome_guide_title" to "Bienvenue et guide", "welcome_guide_desc" to "Revoir l'accueil et le parcours de Voxera",
            "interactive_guide_title" to "Guide interactif", "interactive_guide_desc" to "Autorisations, Aegis V3 et parcours de Voxera",
            "secure_inbox_title" to "Boîte chiffrée", "secure_inbox_desc" to "Messages reçus et stockés avec Aegis V3",
            "account_title" to "Compte Voxera", "account_desc" to "Accès Firebase et session STAGING",
            "avatar_title" to "Photo de profil", "avatar_desc" to "Sélectionner, publier ou supprimer votre avatar",
            "family_title" to "Famille Voxera", "family_desc" to "Protection familiale, SOS et localisation",
            "call_history_title" to "Historique des appels", "call_history_desc" to "Historique local du téléphone avec votre autorisation",
            "sms_inbox_title" to "Boîte SMS", "sms_inbox_desc" to "Messages locaux, liens et analyse sans téléverser le contenu",
            "security_title" to "Sécurité", "security_desc" to "Contrôles de confidentialité et d'accès",
            "settings_title" to "Paramètres", "settings_desc" to "Préférences, accessibilité et apparence",
            "billing_title" to "Abonnements", "billing_desc" to "Forfait actuel et gestion des paiements",
            "scam_alerts_title" to "Alertes d'arnaque", "scam_alerts_desc" to "Signalements, votes et plaintes modérés",
            "family_status_title" to "Statuts familiaux", "family_status_desc" to "Publications de 24 heures pour votre groupe",
            "profile_privacy_title" to "Confidentialité du profil", "profile_privacy_desc" to "Visites et mode incognito selon l'abonnement",
            "sos_title" to "SOS gratuit", "sos_desc" to "Contacts d'urgence et activation consciente",
            "family_protection_title" to "Protection familiale", "family_protection_desc" to "Membres, invitations et localisation avec consentement",
            "family_alerts_title" to "Alertes familiales", "family_alerts_desc" to "SOS et événements réels reçus par les membres",
        ),
        "de" to mapOf(
            "welcome_guide_title" to "Willkommen und Anleitung", "welcome_guide_desc" to "Willkommen und Voxera-Einführung erneut anzeigen",
            "interactive_guide_title" to "Interaktive Anleitung", "interactive_guide_desc" to "Berechtigungen, Aegis V3 und Voxera-Einführung",
            "secure_inbox_title" to "Verschlüsselter Posteingang", "secure_inbox_desc" to "Mit Aegis V3 empfangene und gespeicherte Nachrichten",
            "account_title" to "Voxera-Konto", "account_desc" to "Firebase-Zugang und STAGING-Sitzung",
            "avatar_title" to "Profilbild", "avatar_desc" to "Avatar auswählen, veröffentlichen oder löschen",
            "family_title" to "Voxera Familie", "family_desc" to "Familienschutz, SOS und Standort",
            "call_history_title" to "Anrufverlauf", "call_history_desc" to "Lokaler Telefonverlauf mit Ihrer Zustimmung",
            "sms_inbox_title" to "SMS-Postfach", "sms_inbox_desc" to "Lokale Nachrichten, Links und Analyse ohne Hochladen von Inhalten",
            "security_title" to "Sicherheit", "security_desc" to "Datenschutz- und Zugriffskontrollen",
            "settings_title" to "Einstellungen", "settings_desc" to "Einstellungen, Bedienungshilfen und Darstellung",
            "billing_title" to "Abonnements", "billing_desc" to "Aktueller Tarif und Zahlungsverwaltung",
            "scam_alerts_title" to "Betrugswarnungen", "scam_alerts_desc" to "Moderierte Meldungen, Stimmen und Beschwerden",
            "family_status_title" to "Familienstatus", "family_status_desc" to "24-Stunden-Beiträge für Ihre Gruppe",
            "profile_privacy_title" to "Profil-Datenschutz", "profile_privacy_desc" to "Besuche und Inkognito-Modus je nach Abonnement",
            "sos_title" to "Kostenloses SOS", "sos_desc" to "Notfallkontakte und bewusste Aktivierung",
            "family_protection_title" to "Familienschutz", "family_protection_desc" to "Mitglieder, Einladungen und Standort mit Zustimmung",
            "family_alerts_title" to "Familienwarnungen", "family_alerts_desc" to "SOS und reale Ereignisse Ihrer Familienmitglieder",
        ),
        "it" to mapOf(
            "welcome_guide_title" to "Benvenuto e guida", "welcome_guide_desc" to "Rivedi il benvenuto e il percorso di Voxera",
            "interactive_guide_title" to "Guida interattiva", "interactive_guide_desc" to "Autorizzazioni, Aegis V3 e percorso di Voxera",
            "secure_inbox_title" to "Posta cifrata", "secure_inbox_desc" to "Messaggi ricevuti e salvati con Aegis V3",
            "account_title" to "Account Voxera", "account_desc" to "Accesso Firebase e sessione STAGING",
            "avatar_title" to "Foto profilo", "avatar_desc" to "Seleziona, pubblica o elimina il tuo avatar",
            "family_title" to "Famiglia Voxera", "family_desc" to "Protezione familiare, SOS e posizione",
            "call_history_title" to "Cronologia chiamate", "call_history_desc" to "Registro locale del telefono con la tua autorizzazione",
            "sms_inbox_title" to "Posta SMS", "sms_inbox_desc" to "Messaggi locali, link e analisi senza caricare contenuti",
            "security_title" to "Sicurezza", "security_desc" to "Controlli di privacy e accesso",
            "settings_title" to "Impostazioni", "settings_desc" to "Preferenze, accessibilità e aspetto",
            "billing_title" to "Abbonamenti", "billing_desc" to "Piano attuale e gestione dei pagamenti",
            "scam_alerts_title" to "Avvisi di truffa", "scam_alerts_desc" to "Segnalazioni, voti e reclami moderati",
            "family_status_title" to "Stati familiari", "family_status_desc" to "Pubblicazioni di 24 ore per il tuo gruppo",
            "profile_privacy_title" to "Privacy del profilo", "profile_privacy_desc" to "Visite e modalità in incognito in base all'abbonamento",
            "sos_title" to "SOS gratuito", "sos_desc" to "Contatti di emergenza e attivazione consapevole",
            "family_protection_title" to "Protezione familiare", "family_protection_desc" to "Membri, inviti e posizione con consenso",
            "family_alerts_title" to "Avvisi familiari", "family_alerts_desc" to "SOS ed eventi reali ricevuti dai membri",
        ),
        "zh" to mapOf(
            "welcome_guide_title" to "欢迎与指南", "welcome_guide_desc" to "再次查看欢迎页面和 Voxera 使用指南",
            "interactive_guide_title" to "互动指南", "interactive_guide_desc" to "权限、Aegis V3 和 Voxera 使用指南",
            "secure_inbox_title" to "加密收件箱", "secure_inbox_desc" to "通过 Aegis V3 接收并保存的消息",
            "account_title" to "Voxera 账户", "account_desc" to "Firebase 访问和 STAGING 会话",
            "avatar_title" to "头像", "avatar_desc" to "选择、发布或删除头像",
            "family_title" to "Voxera 家庭", "family_desc" to "家庭保护、SOS 和位置",
            "call_history_title" to "通话记录", "call_history_desc" to "经您授权保存在本机的电话记录",
            "sms_inbox_title" to "短信收件箱", "sms_inbox_desc" to "本地短信、链接和分析，不上传内容",
            "security_title" to "安全", "security_desc" to "隐私和访问控制",
            "settings_title" to "设置", "settings_desc" to "偏好、无障碍和外观",
            "billing_title" to "订阅", "billing_desc" to "当前套餐和付款管理",
            "scam_alerts_title" to "诈骗提醒", "scam_alerts_desc" to "经审核的报告、投票和投诉",
            "family_status_title" to "家庭状态", "family_status_desc" to "面向家庭组的 24 小时动态",
            "profile_privacy_title" to "个人资料隐私", "profile_privacy_desc" to "根据订阅控制访问和隐身模式",
            "sos_title" to "免费 SOS", "sos_desc" to "紧急联系人和主动确认启动",
            "family_protection_title" to "家庭保护", "family_protection_desc" to "成员、邀请和经同意的位置共享",
            "family_alerts_title" to "家庭提醒", "family_alerts_desc" to "家庭成员收到的 SOS 和真实事件",
        ),
        "ja" to mapOf(
            "welcome_guide_title" to "ようこそ・ガイド", "welcome_guide_desc" to "ようこそ画面と Voxera の案内をもう一度表示します",
            "interactive_guide_title" to "対話型ガイド", "interactive_guide_desc" to "権限、Aegis V3、Voxera の操作案内",
            "secure_inbox_title" to "暗号化受信箱", "secure_inbox_desc" to "Aegis V3 で受信・保存されたメッセージ",
            "account_title" to "Voxera アカウント", "account_desc" to "Firebase アクセスと STAGING セッション",
            "avatar_title" to "プロフィール写真", "avatar_desc" to "アバターを選択、公開、削除します",
            "family_title" to "Voxera ファミリー", "family_desc" to "家族保護、SOS、位置情報",
            "call_history_title" to "通話履歴", "call_history_desc" to "許可した端末内の通話履歴",
            "sms_inbox_title" to "SMS受信箱", "sms_inbox_desc" to "内容をアップロードせずにローカルでSMS、リンク、分析を処理",
            "security_title" to "セキュリティ", "security_desc" to "プライバシーとアクセス制御",
            "settings_title" to "設定", "settings_desc" to "設定、アクセシビリティ、外観",
            "billing_title" to "サブスクリプション", "billing_desc" to "現在のプランと支払い管理",
            "scam_alerts_title" to "詐欺アラート", "scam_alerts_desc" to "管理された報告、投票、通報",
            "family_status_title" to "家族のステータス", "family_status_desc" to "グループ向けの24時間投稿",
            "profile_privacy_title" to "プロフィールのプライバシー", "profile_privacy_desc" to "契約に応じた訪問履歴とシークレットモード",
            "sos_title" to "無料SOS", "sos_desc" to "緊急連絡先と明示的な起動",
            "family_protection_title" to "家族保護", "family_protection_desc" to "同意に基づくメンバー、招待、位置情報",
            "family_alerts_title" to "家族アラート", "family_alerts_desc" to "家族が受信する SOS と実際のイベント",
        ),
        "ar" to mapOf(
            "welcome_guide_title" to "الترحيب والدليل", "welcome_guide_desc" to "عرض شاشة الترحيب وجولة Voxera مرة أخرى",
            "interactive_guide_title" to "الدليل التفاعلي", "interactive_guide_desc" to "الأذونات وAegis V3 وجولة Voxera",
            "secure_inbox_title" to "صندوق مشفر", "secure_inbox_desc" to "الرسائل المستلمة والمحفوظة باستخدام Aegis V3",
            "account_title" to "حساب Voxera", "account_desc" to "الوصول إلى Firebase وجلسة STAGING",
            "avatar_title" to "صورة الملف الشخصي", "avatar_desc" to "اختيار الصورة أو نشرها أو حذفها",
            "family_title" to "عائلة Voxera", "family_desc" to "حماية العائلة وSOS والموقع",
            "call_history_title" to "سجل المكالمات", "call_history_desc" to "سجل محلي للهاتف بموافقتك",
            "sms_inbox_title" to "صندوق الرسائل", "sms_inbox_desc" to "رسائل وروابط وتحليل محلي دون رفع المحتوى",
            "security_title" to "الأمان", "security_desc" to "ضوابط الخصوصية والوصول",
            "settings_title" to "الإعدادات", "settings_desc" to "التفضيلات وإمكانية الوصول والمظهر",
            "billing_title" to "الاشتراكات", "billing_desc" to "الخطة الحالية وإدارة المدفوعات",
            "scam_alerts_title" to "تنبيهات الاحتيال", "scam_alerts_desc" to "بلاغات وتصويتات وشكاوى خاضعة للإشراف",
            "family_status_title" to "حالات العائلة", "family_status_desc" to "منشورات لمدة 24 ساعة لمجموعتك",
            "profile_privacy_title" to "خصوصية الملف الشخصي", "profile_privacy_desc" to "الزيارات ووضع التصفح الخفي حسب الاشتراك",
            "sos_title" to "SOS مجاني", "sos_desc" to "جهات اتصال الطوارئ وتفعيل واعٍ",
            "family_protection_title" to "حماية العائلة", "family_protection_desc" to "الأعضاء والدعوات والموقع بموافقة",
            "family_alerts_title" to "تنبيهات العائلة", "family_alerts_desc" to "SOS والأحداث الفعلية التي يستلمها أفراد العائلة"),
    )
    /**
     * Taken from the English table's key set, so it currently contains the same 34 keys. Keys that
     * appear only in some other language are never required. The emptySet fallback applies only if
     * the en entry is missing from values. In that case all over an empty set is true, and
     * complete would then accept any language present in values without checking a single string.
     */
    internal val requiredKeys = values["en"]?.keys ?: emptySet()
    // Falls back to the English text, then to the key itself.
    fun text(localeTag: String?, key: String): String = values[NativeLocales.normalize(localeTag)]?.get(key) ?: values["en"]?.get(key) ?: key
    /**
     * Normalizes the tag the same way text does and looks up that language's table. If no table
     * matches, the let block is skipped and the elvis returns false. The lambda parameter named
     * values shadows the outer map, so values[it] inside it reads the chosen language's table.
     * Every required key must map to a string that is neither null nor blank. For example, if a
     * tag normalizes to de and de lacked sos_desc, the check would stop at that key and return
     * false. Meanwhile text would show the English line for it, Emergency contacts and deliberate
     * activation. A blank entry is stricter here than in text, which returns a stored blank string
     * as is rather than falling back. An unknown key such as foo in text comes back as foo itself.
     * complete("en") is true as long as every English value is non-blank.
     */
    internal fun complete(localeTag: String): Boolean = values[NativeLocales.normalize(localeTag)]?.let { values -> requiredKeys.all { !values[it].isNullOrBlank() } } ?: false
}
