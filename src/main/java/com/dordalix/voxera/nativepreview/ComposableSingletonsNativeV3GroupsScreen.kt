/*
 * Holds two reusable button labels for group screen actions: opening a group whose delivery is
 * pending, and retrying the same encrypted message.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeV3GroupsScreen {
    /**
     * The RowScope receiver lets this slot fill a button's content directly.
     */
    @JvmField
    val openPendingGroupButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Abrir el grupo con entrega pendiente")
    }
    @JvmField
    val retryEncryptedMessageButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Reintentar el mismo mensaje cifrado")
    }
}
