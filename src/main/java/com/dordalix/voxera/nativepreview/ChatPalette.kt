package com.dordalix.voxera.nativepreview

import androidx.compose.material3.ColorScheme

internal data class ChatPalette(
    val id: String,
    val label: String,
    val scheme: ColorScheme
)
