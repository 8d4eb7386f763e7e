/*
 * Marks the given unread ids as read on the IO dispatcher only while the current session still
 * matches the given account. It returns false without writing if there is no session or if the
 * user or device differs.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markConversationReadIfCurrent(
    account: VoxeraApiGateway.Session,
    app: Context,
    conversation: ConversationItem,
    unreadIds: List<String>,
): Boolean = withContext(Dispatchers.IO) {
    val current = NativeQaSession.value ?: return@withContext false
    if (
        current.userId != account.userId ||
        current.deviceId != account.deviceId
    ) return@withContext false

    AegisV3HandshakeStore.shared(app).markConversationRead(
        account.userId,
        account.deviceId,
        conversation.userId,
        unreadIds,
    )
    true
}
