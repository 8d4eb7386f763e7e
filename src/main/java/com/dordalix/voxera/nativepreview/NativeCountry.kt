package com.dordalix.voxera.nativepreview

import java.util.Locale

/**
 * 127397 is 0x1F1E6 minus 'A', so 'U' (85) becomes U+1F1FA.
 */
data class NativeCountry(val iso: String, val display: String, val dial: String) {
    // Maps each letter to its regional indicator symbol to form the flag emoji.
    val flag: String get() = iso.uppercase(Locale.ROOT).map { Character.toChars(127397 + it.code).concatToString() }.joinToString("")
}
