/*
 * Records a verified recipient's user and phone in the phone index, under the active session's
 * user id.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

suspend fun recordVerifiedRecipient(app: Context, active: VoxeraApiGateway.Session, verified: ChatRecipient) {
    NativeConversationPhoneIndex(app).record(active.userId, verified.user, verified.phone)
}
