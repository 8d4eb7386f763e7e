/*
 * Holds one chat message's display data: text, direction, timestamp and accepted flag.
 */
package com.dordalix.voxera.nativepreview

data class NativeChatBubble(
    val id: String, val text: String, val outgoing: Boolean, val at: Long, val accepted: Boolean,
)
