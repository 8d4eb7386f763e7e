/*
 * Turns one lazy-list index into a chat bubble. It takes the item from the shared items list, uses
 * its outgoing flag to pick both the row alignment and the container color, and draws the content
 * through NativeV3InboxMessageBubble inside a rounded surface. The object holds the list and state
 * holders once, then is called for each index.
 */
package com.dordalix.voxera.nativepreview

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one chat bubble row. The call, sending and download states and the launcher go unchanged
 * to NativeV3InboxMessageBubble.
 */
class NativeV3InboxScreenBubbleItem(
    private val items: List<Any>,
    private val locale: String,
    private val activeCallDelegate: MutableState<NativeCallLaunch?>,
    private val attachmentSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val sendingDelegate: MutableState<Boolean>,
    private val pendingDownloadDelegate: MutableState<NativeV3AttachmentDescriptor?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item reached here must be a NativeChatBubble, or the cast throws
        // ClassCastException; an index outside items throws IndexOutOfBoundsException.
        val bubble = items[index] as NativeChatBubble
        // Outgoing bubbles sit on the right, incoming ones on the left.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (bubble.outgoing) Arrangement.End else Arrangement.Start,
        ) {
            // The width is capped at 310 dp, so a long message wraps inside the bubble instead of
            // filling the row.
            Surface(
                modifier = Modifier.widthIn(max = 310.dp),
                shape = RoundedCornerShape(18.dp),
                color = if (bubble.outgoing) {
                    // Outgoing bubbles use the primary container color and incoming ones the
                    // surface variant, matching the alignment chosen above.
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                NativeV3InboxMessageBubble(
                    bubble,
                    locale,
                    activeCallDelegate,
                    attachmentSaver,
                    sendingDelegate,
                    pendingDownloadDelegate,
                )
            }
        }
    }
}
