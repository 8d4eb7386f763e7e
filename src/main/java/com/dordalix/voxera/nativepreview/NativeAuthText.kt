/*
 * Provides localized sign-in and registration strings, each key mapping to translations ordered
 * like the supported locale list. text turns a locale tag into a list position and falls back to
 * English, then to the key itself, while complete reports whether every key has a non-blank
 * translation for a locale.
 */
package com.dordalix.voxera.nativepreview

object NativeAuthText {
    /**
     * Position here is the index into every translation list, e.g. "de" is 4, so a new language
     * must be added at the same place in each list.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    private val texts: Map<String, List<String>> = mapOf(
        "registration_unavailable" to listOf(
            "El servicio de registro no está disponible.",
            "The registration service is unavailable.",
            "O serviço de registro não está disponível.",
            "Le service d'inscription n'est pas disponible.",
            "Der Registrierungsdienst ist nicht verfügbar.",
            "Il servizio di registrazione non è disponibile.",
            "注册服务不可用。",
            "登録サービスを利用できません。",
            "خدمة التسجيل غير متاحة."
        ),
        "request_code" to listOf("Solicitar código", "Request code", "Solicitar código", "Demander le code", "Code anfordern", "Richiedi codice", "请求验证码", "コードを要求", "طلب الرمز"),
        "retry" to listOf("Reintentar", "Retry", "Tentar novamente", "Réessayer", "Erneut versuchen", "Riprova", "重试", "再試行", "إعادة المحاولة"),
        "retry_code" to listOf("Reintentar código", "Retry code", "Tentar código novamente", "Réessayer le code", "Code erneut versuchen", "Riprova codice", "重新尝试验证码", "コードを再試行", "إعادة محاولة الرمز"),
        "session_active" to listOf("Sesión iniciada en este dispositivo.", "Signed in on this device.", "Sessão iniciada neste dispositivo.", "Session ouverte sur cet appareil.", "Auf diesem Gerät angemeldet.", "Accesso effettuato su questo dispositivo.", "已在此设备登录。", "この端末でログインしています。", "تم تسجيل الدخول على هذا الجهاز."),
        "sign_out" to listOf("Cerrar sesión", "Sign out", "Sair", "Se déconnecter", "Abmelden", "Esci", "退出登录", "ログアウト", "تسجيل الخروج"),
        "verifying" to listOf("Verificando…", "Verifying…", "Verificando…", "Vérification…", "Wird überprüft…", "Verifica…", "正在验证…", "確認中…", "جارٍ التحقق…")
    )
    internal val requiredKeys: Set<String> = texts.keys

    fun text(localeTag: String?, key: String): String {
        // An unknown key returns the key itself rather than failing.
        val values = texts[key] ?: return key
        val index = index(localeTag)
        // A list too short for the index falls back to its English entry at position 1, then to
        // the key.
        return values.getOrNull(index) ?: values.getOrElse(1) { key }
    }

    fun complete(localeTag: String): Boolean {
        val index = index(localeTag)
        // The size check runs first, so values[index] is read only on nine-entry lists and cannot
        // go out of bounds.
        return texts.values.all { values -> values.size == 9 && values[index].isNotBlank() }
    }

    // Unsupported locales fall back to English.
    private fun index(localeTag: String?): Int {
        val normalized = NativeLocales.normalize(localeTag)
        return supported.indexOf(normalized).takeIf { it >= 0 } ?: supported.indexOf("en")
    }
}
