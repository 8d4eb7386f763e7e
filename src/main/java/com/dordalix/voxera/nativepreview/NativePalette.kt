package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.Color

/**
 * light is true for palettes with light backgrounds and defaults to false.
 */
data class NativePalette(val id: String, val name: String, val background: Color, val surface: Color, val primary: Color, val secondary: Color, val content: Color, val light: Boolean = false)
