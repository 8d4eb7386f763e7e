/*
 * Supplies the onboarding and phone-verification screen text in nine languages from fixed
 * in-memory tables, chosen by a language tag that may be a language code or "system". A caller
 * usually gets the tag from preferredTag, which reads the user's saved choice and defaults to
 * "system". It then passes that tag to text, languageName, countryPrompt or countryNotDetected.
 * Each of these first runs it through activeLanguage, so stored or unknown tags never reach a
 * table lookup unchecked. Spanish is the fallback both for a tag with no table and for a key
 * missing from a table.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.Locale

/**
 * Holds only read-only data built once when the object is first used. Results therefore depend
 * only on the arguments, plus the device locale for "system" tags and, in preferredTag, the stored
 * preference.
 */
object NativeOnboardingCopy {
    /**
     * Every entry other than "system" matches a key of labels, so activeLanguage returns each of
     * those entries unchanged. A code added here without a matching labels table would be mapped
     * to "es" by activeLanguage.
     */
    val supported = listOf("system", "en", "es", "fr", "de", "it", "pt", "ja", "zh", "ar")

    /**
     * The outer key is a two-letter language code and the inner key is a string id. The "es" table
     * must hold every id that any caller passes to text, because it is the final fallback and
     * getValue throws NoSuchElementException on a missing id. The language-name entries are
     * written in each language's own script and repeat unchanged in every table, so only
     * "languageSystem" differs from one tag to the next.
     */
    private val labels = mapOf(
        "en" to mapOf(
            "welcomeTitle" to "Welcome to Voxera",
            "welcomeStart" to "Get started",
            "welcomeExisting" to "I already have an account",
            "onboardingE2ee" to "Messages and files encrypted end-to-end with Voxera Aegis V3. No one, not even us, can read them. Secure communication at all times.",
            "onboardingCallerId" to "Caller ID and spam blocking with AI on your phone.",
            "onboardingControl" to "You decide what you share. Every permission is optional and reversible. Help the Voxera community prevent and stop spam and fraudulent calls and messages.",
            "languageTitle" to "App language",
            "privacyAndTerms" to "Privacy and terms",
            "languageSystem" to "Device language",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "your number",
            "firebasePhoneExplanation" to "Firebase will send the code and process your number to prevent abuse. Voxera receives the verification proof and saves only one HMAC of the number in its backend.",
            "mobileNumber" to "Mobile number",
            "sendCode" to "Send code",
            "verificationCode" to "Verification code",
        ),
        "es" to mapOf(
            "welcomeTitle" to "Bienvenido a Voxera",
            "welcomeStart" to "Comenzar",
            "welcomeExisting" to "Ya tengo cuenta",
            "onboardingE2ee" to "Mensajes y Archivos cifrados de Extremo a Extremo con Voxera Aegis V3. nadie, ni nosotros podemos leerlos. Comunicación Segura en todo momento.",
            "onboardingCallerId" to "Identificador de llamadas y bloqueo de spam con IA en tu teléfono.",
            "onboardingControl" to "Tu decides que compartes. Cada Permiso es opcional y reversible. Ayuda a la comunidad Voxera a Prevenir y Detener llamadas y mensajes spam y fraude.",
            "languageTitle" to "Idioma de la aplicación",
            "privacyAndTerms" to "Privacidad y términos",
            "languageSystem" to "Idioma del dispositivo",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "Tu número",
            "firebasePhoneExplanation" to "Firebase enviará el código y tratará tu número para prevenir abuso. Voxera recibe la prueba de verificación y guarda en su backend sólo un HMAC del número.",
            "mobileNumber" to "Número celular",
            "sendCode" to "Enviar código",
            "verificationCode" to "Código de verificación",
        ),
        "fr" to mapOf(
            "welcomeTitle" to "Bienvenue sur Voxera",
            "welcomeStart" to "Commencer",
            "welcomeExisting" to "J'ai déjà un compte",
            "onboardingE2ee" to "Messages et fichiers chiffrés de bout en bout avec Voxera Aegis V3. Personne, pas même nous, ne peut les lire. Communication sécurisée à tout moment.",
            "onboardingCallerId" to "Identification de l'appelant et blocage du spam avec l'IA sur votre téléphone.",
            "onboardingControl" to "Vous décidez ce que vous partagez. Chaque autorisation est facultative et révocable. Aidez la communauté Voxera à prévenir et arrêter les appels et messages indésirables ou frauduleux.",
            "languageTitle" to "Langue de l'application",
            "privacyAndTerms" to "Confidentialité et conditions",
            "languageSystem" to "Langue de l'appareil",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "ton numéro",
            "firebasePhoneExplanation" to "Firebase enverra le code et traitera votre numéro pour éviter les abus. Voxera reçoit la preuve de vérification et enregistre un seul HMAC du numéro dans son backend.",
            "mobileNumber" to "numéro de téléphone portable",
            "sendCode" to "Envoyer le code",
            "verificationCode" to "le code de vérification",
        ),
        "de" to mapOf(
            "welcomeTitle" to "Willkommen bei Voxera",
            "welcomeStart" to "Loslegen",
            "welcomeExisting" to "Ich habe bereits ein Konto",
            "onboardingE2ee" to "Nachrichten und Dateien sind mit Voxera Aegis V3 Ende-zu-Ende-verschlüsselt. Niemand, auch wir nicht, kann sie lesen. Jederzeit sichere Kommunikation.",
            "onboardingCallerId" to "Anrufer-ID und Spam-Blockierung mit KI auf Ihrem Telefon.",
            "onboardingControl" to "Du entscheidest, was du teilst. Jede Berechtigung ist freiwillig und widerrufbar. Hilf der Voxera-Community, Spam und betrügerische Anrufe sowie Nachrichten zu verhindern und zu stoppen.",
            "languageTitle" to "App-Sprache",
            "privacyAndTerms" to "Datenschutz und Bedingungen",
            "languageSystem" to "Gerätesprache",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "Deine Nummer",
            "firebasePhoneExplanation" to "Firebase sendet den Code und verarbeitet Ihre Nummer, um Missbrauch vorzubeugen. Voxera erhält den Verifizierungsnachweis und speichert nur einen HMAC der Nummer in seinem Backend.",
            "mobileNumber" to "Handynummer",
            "sendCode" to "Code senden",
            "verificationCode" to "Bestätigungscode",
        ),
        "it" to mapOf(
            "welcomeTitle" to "Benvenuto su Voxera",
            "welcomeStart" to "Inizia",
            "welcomeExisting" to "Ho già un account",
            "onboardingE2ee" to "Messaggi e file crittografati end-to-end con Voxera Aegis V3. Nessuno, nemmeno noi, può leggerli. Comunicazioni sicure in ogni momento.",
            "onboardingCallerId" to "ID chiamante e blocco dello spam con l'intelligenza artificiale sul tuo telefono.",
            "onboardingControl" to "Decidi tu cosa condividere. Ogni autorizzazione è facoltativa e revocabile. Aiuta la comunità Voxera a prevenire e fermare chiamate e messaggi di spam e truffa.",
            "languageTitle" to "Lingua dell'app",
            "privacyAndTerms" to "Privacy e termini",
            "languageSystem" to "Lingua del dispositivo",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "il tuo numero",
            "firebasePhoneExplanation" to "Firebase invierà il codice ed elaborerà il tuo numero per prevenire abusi. Voxera riceve la prova di verifica e salva solo uno HMAC del numero nel suo backend.",
            "mobileNumber" to "numero di cellulare",
            "sendCode" to "Invia codice",
            "verificationCode" to "codice di verifica",
        ),
        "pt" to mapOf(
            "welcomeTitle" to "Boas-vindas à Voxera",
            "welcomeStart" to "Começar",
            "welcomeExisting" to "Já tenho uma conta",
            "onboardingE2ee" to "Mensagens e arquivos criptografados de ponta a ponta com Voxera Aegis V3. Ninguém, nem mesmo nós, pode lê-los. Comunicação segura em todos os momentos.",
            "onboardingCallerId" to "Identificação de chamadas e bloqueio de spam com IA no seu telefone.",
            "onboardingControl" to "Você decide o que compartilha. Cada permissão é opcional e reversível. Ajude a comunidade Voxera a prevenir e impedir chamadas e mensagens de spam e fraude.",
            "languageTitle" to "Idioma do aplicativo",
            "privacyAndTerms" to "Privacidade e termos",
            "languageSystem" to "Idioma do dispositivo",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "seu número",
            "firebasePhoneExplanation" to "Firebase enviará o código e processará seu número para evitar abusos. Voxera recebe a prova de verificação e salva apenas um HMAC do número em seu backend.",
            "mobileNumber" to "número de celular",
            "sendCode" to "Enviar código",
            "verificationCode" to "código de verificação",
        ),
        "ja" to mapOf(
            "welcomeTitle" to "Voxera へようこそ",
            "welcomeStart" to "始める",
            "welcomeExisting" to "すでにアカウントを持っています",
            "onboardingE2ee" to "Voxera Aegis V3 によってメッセージとファイルをエンドツーエンドで暗号化。私たちを含め、誰も内容を読むことはできません。いつでも安全なコミュニケーション。",
            "onboardingCallerId" to "携帯電話の AI による発信者 ID とスパムのブロック。",
            "onboardingControl" to "共有する情報はあなたが決めます。すべての権限は任意で、いつでも取り消せます。Voxera コミュニティとともに、迷惑電話や詐欺の電話・メッセージを防ぎましょう。",
            "languageTitle" to "アプリの言語",
            "privacyAndTerms" to "プライバシーと規約",
            "languageSystem" to "端末の言語",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "あなたの番号",
            "firebasePhoneExplanation" to "Firebase はコードを送信し、悪用を防ぐために番号を処理します。 Voxera は検証証明を受信し、その番号の HMAC を 1 つだけバックエンドに保存します。",
            "mobileNumber" to "携帯電話番号",
            "sendCode" to "コードを送信する",
            "verificationCode" to "検証コード",
        ),
        "zh" to mapOf(
            "welcomeTitle" to "欢迎使用 Voxera",
            "welcomeStart" to "开始使用",
            "welcomeExisting" to "我已有账户",
            "onboardingE2ee" to "消息和文件通过 Voxera Aegis V3 进行端到端加密。任何人，包括我们，都无法读取。随时安全通信。",
            "onboardingCallerId" to "通过手机上的 AI 拦截来电显示和垃圾邮件。",
            "onboardingControl" to "分享哪些信息由你决定。每项权限都是可选的，并可随时撤销。帮助 Voxera 社区预防和阻止骚扰及诈骗电话和消息。",
            "languageTitle" to "应用语言",
            "privacyAndTerms" to "隐私和条款",
            "languageSystem" to "设备语言",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "你的电话号码",
            "firebasePhoneExplanation" to "Firebase 将发送代码并处理您的号码以防止滥用。 Voxera收到验证证明后，后台仅保存该号码的一个HMAC。",
            "mobileNumber" to "手机号码",
            "sendCode" to "发送代码",
            "verificationCode" to "验证码",
        ),
        "ar" to mapOf(
            "welcomeTitle" to "مرحبًا بك في Voxera",
            "welcomeStart" to "ابدأ",
            "welcomeExisting" to "لدي حساب بالفعل",
            "onboardingE2ee" to "رسائل وملفات مشفّرة من طرف إلى طرف باستخدام Voxera Aegis V3. لا يمكن لأحد، حتى نحن، قراءتها. تواصل آمن في جميع الأوقات.",
            "onboardingCallerId" to "معرف المتصل وحظر البريد العشوائي باستخدام الذكاء الاصطناعي على هاتفك.",
            "onboardingControl" to "أنت من يقرر ما تشاركه. كل إذن اختياري ويمكن التراجع عنه. ساعد مجتمع Voxera على منع وإيقاف المكالمات والرسائل المزعجة والاحتيالية.",
            "languageTitle" to "لغة التطبيق",
            "privacyAndTerms" to "الخصوصية والشروط",
            "languageSystem" to "لغة الجهاز",
            "languageSpanish" to "Español",
            "languageEnglish" to "English",
            "languagePortuguese" to "Português",
            "languageFrench" to "Français",
            "languageGerman" to "Deutsch",
            "languageItalian" to "Italiano",
            "languageChinese" to "简体中文",
            "languageJapanese" to "日本語",
            "languageArabic" to "العربية",
            "yourNumber" to "رقمك",
            "firebasePhoneExplanation" to "سيقوم Firebase بإرسال الرمز ومعالجة رقمك لمنع إساءة الاستخدام. يتلقى Voxera إثبات التحقق ويحفظ HMAC واحدًا فقط من الرقم في الواجهة الخلفية له.",
            "mobileNumber" to "رقم الهاتف الخلوي",
            "sendCode" to "إرسال الرمز",
            "verificationCode" to "رمز التحقق",
        ),
    )

    /**
     * Always returns a key of labels, which lets text index labels without a null case. Matching
     * is exact and case-sensitive against the table keys. For example, tag "de" gives "de", while
     * "DE", "en-US" or an empty tag give "es". For "system" only the language part of the JVM
     * default locale is used, which Android derives from the device settings. A device set to
     * fr_CA gives "fr", and one set to ko_KR gives "ko", which has no table, so the result is
     * "es".
     */
    fun activeLanguage(tag: String): String =
        if (tag == "system") Locale.getDefault().language.takeIf { it in labels } ?: "es"
        else tag.takeIf { it in labels } ?: "es"

    /**
     * Resolves the tag, then looks the key up in that language's table. If the table lacks the
     * key, it reads the Spanish table instead. For example, text("system", "sendCode") on an
     * Italian device gives "Invia codice", and on a Korean device gives "Enviar código". A key
     * found in neither table throws rather than returning an empty string.
     */
    fun text(tag: String, key: String): String =
        labels[activeLanguage(tag)]?.get(key) ?: labels.getValue("es").getValue(key)

    /**
     * Identical to text. Since the language-name entries match across tables, passing
     * "languageArabic" yields "العربية" for any tag, while "languageSystem" follows the resolved
     * language.
     */
    fun languageName(tag: String, key: String): String = text(tag, key)

    /**
     * These prompts are kept inline rather than in labels, so a new language needs a branch here
     * as well as a table. "en" has no branch of its own and reaches the else arm. Because unknown
     * tags resolve to "es", tag "ko" gives "Selecciona tu país" rather than the English prompt.
     */
    fun countryPrompt(tag: String): String = when (activeLanguage(tag)) {
        "es" -> "Selecciona tu país"
        "pt" -> "Selecione seu país"
        "fr" -> "Choisissez votre pays"
        "de" -> "Wähle dein Land"
        "it" -> "Seleziona il tuo paese"
        "ja" -> "国を選択"
        "zh" -> "选择你的国家"
        "ar" -> "اختر بلدك"
        else -> "Select your country"
    }

    /**
     * Mirrors countryPrompt branch for branch and follows the same resolution. A language that has
     * a labels table but no branch here shows the English sentence. An unknown tag shows the
     * Spanish one, because activeLanguage maps it to "es" first.
     */
    fun countryNotDetected(tag: String): String = when (activeLanguage(tag)) {
        "es" -> "No pudimos detectar el país. Selecciónalo para continuar."
        "pt" -> "Não detectamos o país. Selecione-o para continuar."
        "fr" -> "Pays non détecté. Sélectionnez-le pour continuer."
        "de" -> "Land nicht erkannt. Bitte wähle es aus."
        "it" -> "Paese non rilevato. Selezionalo per continuare."
        "ja" -> "国を検出できませんでした。選択してください。"
        "zh" -> "无法检测国家或地区，请手动选择。"
        "ar" -> "تعذر تحديد البلد. يرجى اختياره للمتابعة."
        else -> "We could not detect your country. Select it to continue."
    }

    /**
     * Reads the saved tag from the app-private preferences file "voxera_native_qa_ui", defaulting
     * to "system" when the key has never been written. The trailing elvis also turns a null result
     * from getString into "system". The stored value is returned unchecked, so any string written
     * there, such as "ko", is only corrected later when activeLanguage maps it to "es".
     */
    fun preferredTag(context: Context): String =
        context.getSharedPreferences("voxera_native_qa_ui", Context.MODE_PRIVATE)
            .getString("onboarding_language", "system") ?: "system"
}
