/*
 * Delegates loading a peer's chat bubbles for the active session to readNativeChatHistory.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

private suspend fun readChatHistory(
    app: Context,
    active: VoxeraApiGateway.Session,
    peer: ChatRecipient,
): List<NativeChatBubble> = readNativeChatHistory(app, active, peer)
