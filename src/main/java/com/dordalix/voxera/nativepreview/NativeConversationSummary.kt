/*
 * Immutable list-row data for one conversation.
 */
package com.dordalix.voxera.nativepreview

data class NativeConversationSummary(
    val id: String,
    val title: String,
    val lastMessagePreview: String,
    val unreadCount: Int
)
