package com.dordalix.voxera.nativepreview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null contentDescription marks these icons as decorative to accessibility services, so the
 * surrounding element must supply the spoken label.
 */
// Named plainly: the Compose compiler itself generates ComposableSingletons$NativeCallHistoryScreenKt
// for NativeCallHistoryScreen.kt.
object ComposableSingletonsNativeCallHistoryScreen {
    internal val missedCallIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.CallMissed, null)
    }

    internal val blockIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Block, null)
    }

    internal val smsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Sms, null)
    }
}
