/*
 * Records a searched recipient's user and phone in the conversation phone index, keyed by the
 * signed-in session's user id.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun recordSearchedRecipient(context: Context, session: VoxeraApiGateway.Session, recipient: ChatRecipient) {
    NativeConversationPhoneIndex(context).record(session.userId, recipient.user, recipient.phone)
}
