/*
 * Decides where a notification tap should lead once the app is ready, holding no state of its own.
 * It compares each request counter with the last value already handled.
 */
package com.dordalix.voxera.nativepreview

/** Pure destination rules for notification intents. */
object NativeNotificationRoute {
    const val EXTRA_OPEN_FAMILY_ALERTS = "voxera_open_family_alerts"
    const val EXTRA_OPEN_CHAT = "voxera_open_chat"
    const val EXTRA_REPLY_CHAT = "voxera_reply_chat"

    enum class Destination {
        CHAT,
        FAMILY_ALERTS,
    }

    /**
     * Only chat pushes get a reply action.
     */
    fun canReply(kind: NativePushKind): Boolean = kind == NativePushKind.CHAT

    fun pendingDestination(
        restoreFinished: Boolean,
        authenticated: Boolean,
        familyRequest: Long,
        chatOpenRequest: Long,
        chatReplyRequest: Long,
        seenFamily: Long,
        seenChatOpen: Long,
        seenChatReply: Long,
    ): Destination? = when {
        // Nothing is chosen until restore has finished and the user is authenticated. Because the
        // counters are only compared, the requests stay pending for a later call.
        !restoreFinished || !authenticated -> null
        // Chat takes priority over family alerts. With chatOpenRequest 3 and seenChatOpen 2, the
        // result is CHAT even if familyRequest 5 exceeds seenFamily 4. Family alerts are chosen
        // only after both chat counters have caught up.
        chatOpenRequest > seenChatOpen || chatReplyRequest > seenChatReply -> Destination.CHAT
        familyRequest > seenFamily -> Destination.FAMILY_ALERTS
        else -> null
    }
}
