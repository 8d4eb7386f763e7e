package com.dordalix.voxera.nativepreview

data class ChatRecipient(
    val phone: String,
    val user: String,
    val devices: List<ChatDevice>,
)
