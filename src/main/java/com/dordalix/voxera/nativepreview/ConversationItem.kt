package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.ImageBitmap

internal data class ConversationItem(
    val userId: String,
    val displayName: String,
    val phone: String?,
    val avatar: ImageBitmap?,
    val unread: Int,
    val preview: String,
    val messages: List<PendingChatMessage>,
    val lastQueue: Long,
    val unreadQueueIds: List<String>,
)
