/*
 * Checks emergency contact numbers: normalize keeps only digits and '+' and accepts 7 to 15 digits
 * after an optional leading '+'; the other checks compare digits only.
 */
package com.dordalix.voxera.nativepreview

object NativeEmergencyContactRules {
    const val REQUIRED_CONTACTS = 3
    private val PHONE = Regex("^\\+?[0-9]{7,15}$")
    /**
     * For example, "(555) 123-4567" becomes "5551234567", while a '+' anywhere but the start fails
     * the pattern.
     */
    fun normalize(raw: String): String? = raw.filter { it.isDigit() || it == '+' }.takeIf { it.matches(PHONE) }
    fun canonicalDigits(raw: String): String? = normalize(raw)?.filter { it.isDigit() }
    fun configuredCount(values: List<String>): Int = values.count { normalize(it) != null }
    fun isDuplicate(values: List<String>, slot: Int, candidate: String): Boolean {
        val canonical = canonicalDigits(candidate) ?: return false
        // Editing slot 1 to +15551234567 clashes with 15551234567 held in any other slot.
        return values.withIndex().any { (current, value) ->
            current != slot && canonicalDigits(value) == canonical
        }
    }
    // Every slot must hold a valid number, and no two slots may share the same digits.
    fun isComplete(values: List<String>): Boolean {
        val normalized = values.map(::normalize)
        if (values.size != REQUIRED_CONTACTS || normalized.any { it == null }) return false
        return normalized.mapNotNull { it?.filter(Char::isDigit) }.toSet().size == REQUIRED_CONTACTS
    }
}
