/*
 * Decides whether an SMS body should be hidden as a one-time or verification code.
 */
package com.dordalix.voxera.nativepreview

object NativeSmsSensitivePolicy {
    private val verificationCue = Regex(
        "(?iu)(?:\\botp\\b|\\bpin\\b|\\bone[\\s-]?time(?:\\s+password)?\\b|" +
            "\\b(?:verification|security|login|access)\\s+code\\b|" +
            "\\b(?:tu|su|your)\\s+c[oó]digo\\b|\\bc[oó]digo\\s+de\\s+" +
            "(?:verificaci[oó]n|acceso|seguridad)\\b|\\bcode\\s+de\\s+" +
            "v[eé]rification\\b|\\bcodice\\s+di\\s+verifica\\b|" +
            "\\bverifizierungscode\\b|验证码|رمز\\s+التحقق)"
    )
    /**
     * The lookarounds stop this from matching digits that sit inside a longer number.
     */
    private val numericCode = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

    fun shouldConceal(body: String): Boolean {
        // Only the first 4,096 characters are examined.
        val bounded = body.take(4_096)
        // For example, "Your login code is 482913" has both a cue and a 6-digit code.
        return NativeSmsClassifier.category(bounded) == "otp" ||
            (verificationCue.containsMatchIn(bounded) && numericCode.containsMatchIn(bounded))
    }
}
