/*
 * Marks a target conversation's unread queue ids as read on the IO dispatcher, then reports the
 * outcome through Compose state. Success increments the refresh counter, failure sets a localized
 * status message, and the progress flag is cleared either way.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markConversationReadAndRefresh(
    context: Context,
    current: VoxeraApiGateway.Session,
    target: ConversationItem,
    refresh: MutableIntState,
    locale: String,
    status: MutableState<String>,
    progress: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val store = AegisV3HandshakeStore.shared(context)
            // If the target user is not among this session's confirmed peers, check throws and
            // runCatching turns that into a failure without writing anything.
            check(store.confirmedPeers(current.userId, current.deviceId).any {
                it.userId == target.userId
            }) { "Check failed." }
            store.markConversationRead(
                current.userId,
                current.deviceId,
                target.userId,
                target.unreadQueueIds,
            )
        }
    }
    result
        .onSuccess { refresh.intValue += 1 }
        .onFailure { status.value = NativeSealedInboxText.text(locale, "read_failed") }
    progress.value = false
}
