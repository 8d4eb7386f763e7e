/*
 * Holds an avatar both as a displayable bitmap and as an encoded string.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.ImageBitmap

internal data class PreparedAvatar(
    val image: ImageBitmap,
    val encoded: String,
)
