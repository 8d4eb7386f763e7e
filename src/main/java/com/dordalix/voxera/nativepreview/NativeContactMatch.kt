/*
 * Pairs a contact's display name with an optional avatar image.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.ImageBitmap

data class NativeContactMatch(val displayName: String, val avatar: ImageBitmap?)
