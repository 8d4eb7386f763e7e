/*
 * Maps user preferences and system locale tags onto nine supported language tags. preference keeps
 * a stored choice or "system", normalize reduces any tag to a supported base language with "en" as
 * the fallback, and resolve combines the two.
 */
package com.dordalix.voxera.nativepreview

object NativeLocales {
    /**
     * Stored preference value that means "follow the device locale".
     */
    const val SYSTEM =
        "system"

    val options =
        listOf(
            NativeLocaleOption(
                "es",
                "Español"
            ),
            NativeLocaleOption(
                "en",
                "English"
            ),
            NativeLocaleOption(
                "pt",
                "Português"
            ),
            NativeLocaleOption(
                "fr",
                "Français"
            ),
            NativeLocaleOption(
                "de",
                "Deutsch"
            ),
            NativeLocaleOption(
                "it",
                "Italiano"
            ),
            NativeLocaleOption(
                "zh",
                "中文"
            ),
            NativeLocaleOption(
                "ja",
                "日本語"
            ),
            NativeLocaleOption(
                "ar",
                "العربية",
                true
            )
        )

    /**
     * Nine base tags; lookups against this set need exact lowercase matches.
     */
    val supportedTags =
        options
            .map { it.tag }
            .toSet()

    /**
     * Only exact matches survive: " FR " becomes "fr", but "fr-CA" and null both become "system".
     */
    fun preference(
        raw: String?
    ): String {
        val value =
            raw?.trim()
                ?.lowercase()
                .orEmpty()

        return if (
            value == SYSTEM ||
            value in supportedTags
        ) {
            value
        } else {
            SYSTEM
        }
    }

    fun normalize(
        tag: String?
    ): String {
        // Turns "pt_BR" into "pt-br" and then "pt"; an unsupported result such as "ko", or null,
        // falls back to "en".
        val normalized =
            tag
                ?.trim()
                ?.replace('_','-')
                ?.lowercase()
                .orEmpty()
                .substringBefore('-')

        return if (
            normalized in
            supportedTags
        ) {
            normalized
        } else {
            "en"
        }
    }

    /**
     * A stored "de" wins over the system tag, while "system" with systemTag "ar-EG" yields "ar".
     */
    fun resolve(
        preference: String?,
        systemTag: String?
    ): String {
        val candidate =
            preference(
                preference
            )

        return if (
            candidate == SYSTEM
        ) {
            normalize(systemTag)
        } else {
            candidate
        }
    }

    /**
     * Compares the normalized tag to "ar" rather than reading the option's rtl flag, so
     * unsupported tags give false.
     */
    fun isRtl(
        tag: String?
    ): Boolean =
        normalize(tag) == "ar"
}
