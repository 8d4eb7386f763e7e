package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.Color

/**
 * The iOS system green, used for link-style actions such as "back to my account".
 */
val IosGreen = Color(0xFF34C759)
