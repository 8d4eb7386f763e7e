/*
 * Describes one selectable locale: its tag, its name in its own language, and whether it is
 * right-to-left.
 */
package com.dordalix.voxera.nativepreview

data class NativeLocaleOption(
    val tag: String,
    val nativeName: String,
    val rtl: Boolean = false
)
