/*
 * Reads native chat history with one peer for the active session; file-private.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

private suspend fun readChatSnapshot(
    app: Context,
    active: VoxeraApiGateway.Session,
    peer: ChatRecipient,
) = readNativeChatHistory(app, active, peer)
