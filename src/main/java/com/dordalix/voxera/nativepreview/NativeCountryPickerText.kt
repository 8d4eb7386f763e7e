/*
 * Gives the country picker its localized strings and row labels, using English when the locale is
 * unsupported.
 */
package com.dordalix.voxera.nativepreview

object NativeCountryPickerText {
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    private val texts = mapOf("ok" to listOf("OK", "OK", "OK", "OK", "OK", "OK", "确定", "OK", "موافق"))
    internal val requiredKeys = texts.keys
    private fun index(localeTag: String?): Int {
        val normalized = NativeLocales.normalize(localeTag)
        // Unsupported tags, for example "ko" giving -1, fall back to index 1, English.
        return supported.indexOf(normalized).takeIf { it >= 0 } ?: 1
    }
    fun text(localeTag: String?, key: String): String {
        val values = texts[key] ?: return key
        val i = index(localeTag)
        // Falls back to English and then to the key itself.
        return values.getOrElse(i) { values.getOrElse(1) { key } }
    }
    fun countryRow(country: NativeCountry): String = "${country.flag}  ${country.display}  (${country.dial})"
    fun complete(localeTag: String): Boolean {
        val i = index(localeTag)
        // True only if every string has one entry per supported language and the entry for this
        // locale is not blank.
        return texts.values.all { it.size == supported.size && it[i].isNotBlank() }
    }
}
