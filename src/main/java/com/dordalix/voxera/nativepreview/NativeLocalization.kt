/*
 * Compose local carrying the active locale tag, "en" when nothing provides one.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.staticCompositionLocalOf

val LocalVoxeraLocale =
    staticCompositionLocalOf {
        "en"
    }
