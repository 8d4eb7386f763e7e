/*
 * Holds four fixed composable lambdas, each drawing one Material filled icon with a null content
 * description. The () -> Unit type fits parameterless icon slots. Each lambda is built once and
 * reused.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsNativeConversationHub {
    /**
     * This is the plain Filled Chat icon rather than an AutoMirrored one, so it is not flipped in
     * right-to-left layouts.
     */
    internal val chatIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Chat, null)
    }

    internal val groupsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Groups, null)
    }

    internal val backupIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Backup, null)
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, null)
    }
}
