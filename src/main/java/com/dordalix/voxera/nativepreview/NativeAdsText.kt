/*
 * Maps a locale string to ad label text by its language code alone.
 */
package com.dordalix.voxera.nativepreview

/**
 * Localized ad attribution and privacy-options labels, chosen by the locale's language code,
 * with English as the fallback.
 */
object NativeAdsText {
    /**
     * Lowercases and keeps the part before the first '-' or '_', e.g. "pt-BR" gives "pt" and
     * "zh_Hans_CN" gives "zh"; an empty locale gives "" and falls back to English.
     */
    private fun language(locale: String): String =
        locale.lowercase().substringBefore('-').substringBefore('_')

    fun attribution(locale: String): String = when (language(locale)) {
        "ar" -> "إعلان"
        "de" -> "Anzeige"
        "es" -> "Anuncio"
        "fr" -> "Annonce"
        "it" -> "Annuncio"
        "pt" -> "Anúncio"
        "ja" -> "広告"
        "zh" -> "广告"
        else -> "Ad"
    }

    fun privacy(locale: String): String = when (language(locale)) {
        "ar" -> "خيارات الخصوصية"
        "de" -> "Datenschutzoptionen"
        "es" -> "Opciones de privacidad"
        "fr" -> "Options de confidentialité"
        "it" -> "Opzioni sulla privacy"
        "pt" -> "Opções de privacidade"
        "ja" -> "プライバシー設定"
        "zh" -> "隐私选项"
        else -> "Privacy options"
    }
}
