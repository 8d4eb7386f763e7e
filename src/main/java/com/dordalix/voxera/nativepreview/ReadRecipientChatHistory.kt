/*
 * Reads one recipient's chat bubbles by handing the call unchanged to readNativeChatHistory.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun readRecipientChatHistory(context: Context, session: VoxeraApiGateway.Session, peer: ChatRecipient): List<NativeChatBubble> =
    readNativeChatHistory(context, session, peer)
