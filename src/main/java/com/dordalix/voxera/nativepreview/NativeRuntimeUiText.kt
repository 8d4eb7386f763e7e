/*
 * Translates fixed Spanish status and error messages, and a few keyed image labels, into one of
 * nine languages chosen from a locale tag. Every call first turns the tag into a column number
 * through index(), which looks up the value returned by NativeLocales.normalize in the supported
 * list and falls back to English. text() reads the labels table by key. translate() tries an exact
 * match on the whole Spanish message and then rewrites three message shapes whose middle or tail
 * is dynamic. complete() reports whether the tables hold a usable column for a given locale; all
 * tables are read-only and share one column order.
 */
package com.dordalix.voxera.nativepreview

internal object NativeRuntimeUiText {
    /**
     * The order of this list is the column order of every translation list below: position 0 is
     * Spanish and position 1 is English. A new language has to be added at the same position in
     * every list, and the count of 9 in complete() has to change with it.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Keyed by a short identifier rather than by display text, and read only through text(); each
     * value list follows the column order of supported.
     */
    private val labels: Map<String, List<String>> = mapOf(
        "logo_voxera" to listOf("Logotipo Voxera", "Voxera logo", "Logotipo Voxera", "Logo Voxera", "Voxera-Logo", "Logo Voxera", "Voxera 标志", "Voxera ロゴ", "شعار Voxera"),
        "planet_earth" to listOf("Planeta Tierra", "Planet Earth", "Planeta Terra", "Planète Terre", "Planet Erde", "Pianeta Terra", "地球", "地球", "كوكب الأرض"),
        "encrypted_protection" to listOf("Protección cifrada", "Encrypted protection", "Proteção criptografada", "Protection chiffrée", "Verschlüsselter Schutz", "Protezione cifrata", "加密保护", "暗号化保護", "حماية مشفرة")
    )

    /**
     * Keyed by the full Spanish message, and each list repeats that key at position 0, so the
     * Spanish locale gets the input back unchanged. Lookup is plain string equality, so a message
     * that differs in an accent, a space or the final period misses this table and falls through
     * to the prefix rules in translate().
     */
    private val exact: Map<String, List<String>> = mapOf(
        "Consultando redirecciones y reputación..." to listOf("Consultando redirecciones y reputación...", "Checking redirects and reputation...", "Consultando redirecionamentos e reputação...", "Vérification des redirections et de la réputation...", "Weiterleitungen und Reputation werden geprüft...", "Verifica di reindirizzamenti e reputazione...", "正在检查重定向和信誉...", "リダイレクトと評判を確認しています...", "جارٍ التحقق من عمليات إعادة التوجيه والسمعة..."),
        "El contacto no tiene número." to listOf("El contacto no tiene número.", "The contact has no phone number.", "O contato não possui número de telefone.", "Le contact n'a pas de numéro de téléphone.", "Der Kontakt hat keine Telefonnummer.", "Il contatto non ha un numero di telefono.", "该联系人没有电话号码。", "連絡先に電話番号がありません。", "لا يحتوي جهة الاتصال على رقم هاتف."),
        "No fue posible leer el contacto." to listOf("No fue posible leer el contacto.", "The contact could not be read.", "Não foi possível ler o contato.", "Impossible de lire le contact.", "Der Kontakt konnte nicht gelesen werden.", "Impossibile leggere il contatto.", "无法读取联系人。", "連絡先を読み取れませんでした。", "تعذرت قراءة جهة الاتصال."),
        "Android no autorizó leer el contacto." to listOf("Android no autorizó leer el contacto.", "Android did not allow access to the contact.", "O Android não autorizou a leitura do contato.", "Android n'a pas autorisé l'accès au contact.", "Android hat den Zugriff auf den Kontakt nicht erlaubt.", "Android non ha autorizzato l'accesso al contatto.", "Android 未授权读取联系人。", "Android で連絡先の読み取りが許可されませんでした。", "لم يسمح Android بقراءة جهة الاتصال."),
        "No fue posible consultar el contacto." to listOf("No fue posible consultar el contacto.", "The contact could not be queried.", "Não foi possível consultar o contato.", "Impossible de consulter le contact.", "Der Kontakt konnte nicht abgefragt werden.", "Impossibile consultare il contatto.", "无法查询联系人。", "連絡先を取得できませんでした。", "تعذر الاستعلام عن جهة الاتصال."),
        "No fue posible guardar el contacto en el almacén seguro." to listOf("No fue posible guardar el contacto en el almacén seguro.", "The contact could not be saved in secure storage.", "Não foi possível salvar o contato no armazenamento seguro.", "Impossible d'enregistrer le contact dans le stockage sécurisé.", "Der Kontakt konnte nicht im sicheren Speicher gespeichert werden.", "Impossibile salvare il contatto nell'archivio sicuro.", "无法将联系人保存到安全存储。", "連絡先を安全なストレージに保存できませんでした。", "تعذر حفظ جهة الاتصال في التخزين الآمن."),

        "No hay aplicación de SMS." to listOf("No hay aplicación de SMS.", "No SMS app is available.", "Não há aplicativo de SMS disponível.", "Aucune application SMS n'est disponible.", "Keine SMS-App ist verfügbar.", "Nessuna app SMS disponibile.", "没有可用的短信应用。", "SMS アプリがありません。", "لا يوجد تطبيق SMS متاح."),
        "No hay aplicación SMS instalada." to listOf("No hay aplicación SMS instalada.", "No SMS app is installed.", "Nenhum aplicativo de SMS está instalado.", "Aucune application SMS n'est installée.", "Es ist keine SMS-App installiert.", "Nessuna app SMS è installata.", "未安装短信应用。", "SMS アプリがインストールされていません。", "لا يوجد تطبيق SMS مثبت."),
        "Android rechazó abrir la aplicación SMS." to listOf("Android rechazó abrir la aplicación SMS.", "Android could not open the SMS app.", "O Android não conseguiu abrir o aplicativo de SMS.", "Android n'a pas pu ouvrir l'application SMS.", "Android konnte die SMS-App nicht öffnen.", "Android non ha potuto aprire l'app SMS.", "Android 无法打开短信应用。", "Android で SMS アプリを開けませんでした。", "تعذر على Android فتح تطبيق SMS."),
        "Introduce un número telefónico válido (7 a 15 dígitos)." to listOf("Introduce un número telefónico válido (7 a 15 dígitos).", "Enter a valid phone number (7 to 15 digits).", "Digite um número de telefone válido (7 a 15 dígitos).", "Saisissez un numéro de téléphone valide (7 à 15 chiffres).", "Gib eine gültige Telefonnummer ein (7 bis 15 Ziffern).", "Inserisci un numero di telefono valido (da 7 a 15 cifre).", "请输入有效的电话号码（7 至 15 位数字）。", "有効な電話番号を入力してください（7～15桁）。", "أدخل رقم هاتف صالحًا (من 7 إلى 15 رقمًا)."),
        "Este número ya está registrado." to listOf("Este número ya está registrado.", "This number is already registered.", "Este número já está registrado.", "Ce numéro est déjà enregistré.", "Diese Nummer ist bereits registriert.", "Questo numero è già registrato.", "此号码已注册。", "この番号はすでに登録されています。", "هذا الرقم مسجل بالفعل."),
        "No hay aplicación de teléfono." to listOf("No hay aplicación de teléfono.", "No phone app is available.", "Não há aplicativo de telefone disponível.", "Aucune application de téléphone n'est disponible.", "Keine Telefon-App ist verfügbar.", "Nessuna app telefono disponibile.", "没有可用的电话应用。", "電話アプリがありません。", "لا يوجد تطبيق هاتف متاح."),
        "Android rechazó abrir el marcador." to listOf("Android rechazó abrir el marcador.", "Android could not open the dialer.", "O Android não conseguiu abrir o discador.", "Android n'a pas pu ouvrir le composeur.", "Android konnte die Telefonwahl nicht öffnen.", "Android non ha potuto aprire il tastierino telefonico.", "Android 无法打开拨号器。", "Android でダイヤラーを開けませんでした。", "تعذر على Android فتح برنامج الاتصال."),
        "Firebase no entregó un token verificable." to listOf("Firebase no entregó un token verificable.", "Firebase did not provide a verifiable token.", "O Firebase não forneceu um token verificável.", "Firebase n'a pas fourni de jeton vérifiable.", "Firebase hat kein überprüfbares Token bereitgestellt.", "Firebase non ha fornito un token verificabile.", "Firebase 未提供可验证的令牌。", "Firebase から検証可能なトークンを取得できませんでした。", "لم يوفر Firebase رمزًا قابلاً للتحقق."),
        "Sesión de servidor recibida, pero Android Keystore no pudo protegerla. No se activó el chat." to listOf("Sesión de servidor recibida, pero Android Keystore no pudo protegerla. No se activó el chat.", "A server session was received, but Android Keystore could not protect it. Chat was not activated.", "A sessão do servidor foi recebida, mas o Android Keystore não conseguiu protegê-la. O chat não foi ativado.", "Une session serveur a été reçue, mais Android Keystore n'a pas pu la protéger. Le chat n'a pas été activé.", "Eine Serversitzung wurde empfangen, konnte aber vom Android Keystore nicht geschützt werden. Der Chat wurde nicht aktiviert.", "È stata ricevuta una sessione dal server, ma Android Keystore non ha potuto proteggerla. La chat non è stata attivata.", "已收到服务器会话，但 Android Keystore 无法保护该会话。聊天未激活。", "サーバーセッションを受信しましたが、Android Keystore で保護できませんでした。チャットは有効化されていません。", "تم استلام جلسة من الخادم، لكن Android Keystore لم يتمكن من حمايتها. لم يتم تفعيل الدردشة."),
        "Firebase y Voxera autenticados. Registrando Aegis V3..." to listOf("Firebase y Voxera autenticados. Registrando Aegis V3...", "Firebase and Voxera authenticated. Registering Aegis V3...", "Firebase e Voxera autenticados. Registrando Aegis V3...", "Firebase et Voxera authentifiés. Enregistrement d'Aegis V3...", "Firebase und Voxera authentifiziert. Aegis V3 wird registriert...", "Firebase e Voxera autenticati. Registrazione di Aegis V3...", "Firebase 和 Voxera 已认证。正在注册 Aegis V3...", "Firebase と Voxera の認証が完了しました。Aegis V3 を登録しています...", "تمت مصادقة Firebase وVoxera. جارٍ تسجيل Aegis V3..."),
        "No se recibió identidad Firebase." to listOf("No se recibió identidad Firebase.", "No Firebase identity was received.", "Nenhuma identidade do Firebase foi recebida.", "Aucune identité Firebase n'a été reçue.", "Es wurde keine Firebase-Identität empfangen.", "Non è stata ricevuta alcuna identità Firebase.", "未收到 Firebase 身份。", "Firebase ID を受信できませんでした。", "لم يتم استلام هوية Firebase."),
        "Comprueba el prefijo internacional y el número." to listOf("Comprueba el prefijo internacional y el número.", "Check the international prefix and phone number.", "Verifique o prefixo internacional e o número de telefone.", "Vérifiez l'indicatif international et le numéro de téléphone.", "Prüfe die internationale Vorwahl und die Telefonnummer.", "Controlla il prefisso internazionale e il numero di telefono.", "请检查国际区号和电话号码。", "国際電話番号の国番号と電話番号を確認してください。", "تحقق من رمز الاتصال الدولي ورقم الهاتف."),
        "Enviando código..." to listOf("Enviando código...", "Sending code...", "Enviando código...", "Envoi du code...", "Code wird gesendet...", "Invio del codice...", "正在发送验证码...", "コードを送信しています...", "جارٍ إرسال الرمز..."),
        "Código enviado. Intentando detectarlo automáticamente..." to listOf("Código enviado. Intentando detectarlo automáticamente...", "Code sent. Trying to detect it automatically...", "Código enviado. Tentando detectá-lo automaticamente...", "Code envoyé. Tentative de détection automatique...", "Code gesendet. Automatische Erkennung wird versucht...", "Codice inviato. Tentativo di rilevamento automatico...", "验证码已发送。正在尝试自动检测...", "コードを送信しました。自動検出を試みています...", "تم إرسال الرمز. جارٍ محاولة اكتشافه تلقائيًا..."),
        "Sesión cerrada localmente; alertas desactivadas en este equipo." to listOf("Sesión cerrada localmente; alertas desactivadas en este equipo.", "Local session closed; alerts disabled on this device.", "Sessão local encerrada; alertas desativados neste dispositivo.", "Session locale fermée ; alertes désactivées sur cet appareil.", "Lokale Sitzung beendet; Warnungen auf diesem Gerät deaktiviert.", "Sessione locale chiusa; avvisi disattivati su questo dispositivo.", "本地会话已关闭；此设备上的警报已停用。", "ローカルセッションを終了しました。この端末のアラートは無効です。", "تم إغلاق الجلسة المحلية؛ تم تعطيل التنبيهات على هذا الجهاز."),
        "No se pudo borrar de forma segura la sesión local." to listOf("No se pudo borrar de forma segura la sesión local.", "The local session could not be securely erased.", "Não foi possível apagar com segurança a sessão local.", "Impossible d'effacer la session locale de manière sécurisée.", "Die lokale Sitzung konnte nicht sicher gelöscht werden.", "Impossibile cancellare in modo sicuro la sessione locale.", "无法安全删除本地会话。", "ローカルセッションを安全に消去できませんでした。", "تعذر حذف الجلسة المحلية بشكل آمن.")
    )

    /**
     * Only the fixed lead-in is swapped; whatever follows the Spanish prefix is appended
     * untranslated. translate() indexes this list directly with no fallback, so it must keep nine
     * entries or the call throws.
     */
    private val firebaseRejectedPrefix = listOf("Firebase rechazó las credenciales: ", "Firebase rejected the credentials: ", "O Firebase rejeitou as credenciais: ", "Firebase a rejeté les identifiants : ", "Firebase hat die Anmeldedaten abgelehnt: ", "Firebase ha rifiutato le credenziali: ", "Firebase 拒绝了凭据：", "Firebase が認証情報を拒否しました: ", "رفض Firebase بيانات الاعتماد: ")
    /**
     * Used together with verifySuffix and the same column, so the text between the parentheses is
     * kept as it is. The Chinese and Japanese entries open with a full-width parenthesis, and
     * their suffixes close with the matching one.
     */
    private val verifyPrefix = listOf("No se pudo verificar el número (", "The phone number could not be verified (", "Não foi possível verificar o número (", "Impossible de vérifier le numéro (", "Die Telefonnummer konnte nicht verifiziert werden (", "Impossibile verificare il numero (", "无法验证电话号码（", "電話番号を確認できませんでした（", "تعذر التحقق من رقم الهاتف (")
    private val verifySuffix = listOf("). Intenta nuevamente.", "). Try again.", "). Tente novamente.", "). Réessayez.", "). Versuche es erneut.", "). Riprova.", "）。请重试。", "）。もう一度お試しください。", "). حاول مرة أخرى.")
    /**
     * This is the exact-table sentence plus a trailing space, and it only applies when more text
     * follows it. The Chinese and Japanese entries keep an ASCII space after the full-width period
     * so the appended detail stays separated.
     */
    private val checkPrefix = listOf("Comprueba el prefijo internacional y el número. ", "Check the international prefix and phone number. ", "Verifique o prefixo internacional e o número de telefone. ", "Vérifiez l'indicatif international et le numéro de téléphone. ", "Prüfe die internationale Vorwahl und die Telefonnummer. ", "Controlla il prefisso internazionale e il numero di telefono. ", "请检查国际区号和电话号码。 ", "国際電話番号の国番号と電話番号を確認してください。 ", "تحقق من رمز الاتصال الدولي ورقم الهاتف. ")

    // Unsupported locales fall back to English (index 1).
    private fun index(localeTag: String?): Int =
        supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1

    /**
     * Returns the key itself when it is unknown, so the caller sees the identifier instead of an
     * empty string. getOrElse falls back to the English entry if a list is too short for the
     * column. For example, if "fr" normalizes to "fr", the column is 3 and "planet_earth" gives
     * "Planète Terre".
     */
    fun text(localeTag: String?, key: String): String {
        val values = labels[key] ?: return key
        return values.getOrElse(index(localeTag)) { values[1] }
    }

    /**
     * Tries an exact match first, then the three prefix shapes in a fixed order, and otherwise
     * returns the input. A message that is already in another language, or any text it does not
     * recognise, passes through unchanged.
     */
    fun translate(localeTag: String?, value: String): String {
        // The column is computed once here and shared by the exact lookup and every prefix list
        // below.
        val index = index(localeTag)
        // An exact hit returns at once, so a whole message is never also run through the prefix
        // rules. getOrElse guards short lists by using the English entry.
        exact[value]?.let { values -> return values.getOrElse(index) { values[1] } }
        // Spanish messages with a dynamic part are translated by swapping their fixed prefix/suffix.
        if (value.startsWith("Firebase rechazó las credenciales: ")) {
            // Example: "Firebase rechazó las credenciales: X" with column 1 becomes "Firebase
            // rejected the credentials: X", and X is left as it is.
            return firebaseRejectedPrefix[index] + value.removePrefix("Firebase rechazó las credenciales: ")
        }
        // Both ends must match, or the message falls through untouched. For instance, "No se pudo
        // verificar el número (abc). Intenta nuevamente." with column 4 becomes "Die Telefonnummer
        // konnte nicht verifiziert werden (abc). Versuche es erneut.". The prefix ends in "(" and
        // the suffix starts with ")", so the two cannot overlap, and "()" yields an empty middle.
        if (value.startsWith("No se pudo verificar el número (") && value.endsWith("). Intenta nuevamente.")) {
            return verifyPrefix[index] +
                value.removePrefix("No se pudo verificar el número (").removeSuffix("). Intenta nuevamente.") +
                verifySuffix[index]
        }
        // The bare sentence ending at the period was already answered by the exact table above.
        // This branch only sees the variant with a space and extra detail after it, so the order
        // of these checks matters.
        if (value.startsWith("Comprueba el prefijo internacional y el número. ")) {
            return checkPrefix[index] + value.removePrefix("Comprueba el prefijo internacional y el número. ")
        }
        // In the Spanish column the prefix rules rebuild the same text, so the result is unchanged
        // whichever branch runs.
        return value
    }

    /**
     * Checks a single column, and an unsupported tag therefore checks the English column. For the
     * labels and exact tables, the size test runs before it[index], so a short list makes the
     * result false instead of throwing. The four prefix and suffix lists are only checked for
     * size, not for blank entries, and the first failing check ends the evaluation.
     */
    fun complete(localeTag: String): Boolean {
        val index = index(localeTag)
        return labels.values.all { it.size == 9 && it[index].isNotBlank() } &&
            exact.values.all { it.size == 9 && it[index].isNotBlank() } &&
            firebaseRejectedPrefix.size == 9 &&
            verifyPrefix.size == 9 &&
            verifySuffix.size == 9 &&
            checkPrefix.size == 9
    }
}
