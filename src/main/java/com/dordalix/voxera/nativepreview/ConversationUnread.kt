package com.dordalix.voxera.nativepreview

data class ConversationUnread(val userId: String, val count: Int)
