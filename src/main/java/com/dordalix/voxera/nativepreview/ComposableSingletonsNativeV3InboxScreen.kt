/*
 * Holds two identical Search icon lambdas for inbox screen slots. Each is built once in the object
 * and reused on every call, not rebuilt.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeV3InboxScreen {
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }
    @JvmField
    val secondarySearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }
}
