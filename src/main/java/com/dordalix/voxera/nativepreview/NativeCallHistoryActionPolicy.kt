/*
 * Decides whether a call-history number may be looked up or blocked, requiring both the caller's
 * flag and a strict international form.
 */
package com.dordalix.voxera.nativepreview

object NativeCallHistoryActionPolicy {
    private val international = Regex("^\\+[1-9][0-9]{7,14}$")

    /** Returns a canonical E.164 number, or null. Short/emergency/invalid values stay non-actionable. */
    fun internationalNumber(raw: String): String? {
        val trimmed = raw.trim()
        // Only digits, '+', spaces, hyphens and parentheses are allowed; separators are then
        // dropped, so "+1 (555) 123-4567" becomes "+15551234567", which matches.
        if (trimmed.any { !it.isDigit() && it !in "+ -()" }) return null
        val candidate = trimmed.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
        return candidate.takeIf { it.matches(international) }
    }

    fun canLookUp(raw: String, signedIn: Boolean): Boolean = signedIn && internationalNumber(raw) != null
    fun canBlock(raw: String, screeningRoleHeld: Boolean): Boolean =
        screeningRoleHeld && internationalNumber(raw) != null
}
