/*
 * Decides whether a sealed conversation may be marked read.
 */
package com.dordalix.voxera.nativepreview

fun nativeSealedConversationMayMarkRead(
    foreground: Boolean,
    authenticated: Boolean,
    selectedUser: String?,
    conversationUser: String?,
    unreadCount: Int,
): Boolean {
    // A null or blank selectedUser blocks marking, even when conversationUser is null too.
    return foreground &&
        authenticated &&
        !selectedUser.isNullOrBlank() &&
        selectedUser == conversationUser &&
        unreadCount > 0
}
