/*
 * Immutable record of one locally held chat message, with read, outgoing, server-acceptance,
 * reply, reaction, deletion and edit flags.
 */
package com.dordalix.voxera.nativepreview

internal data class PendingChatMessage(
    val id: String,
    val text: String,
    val read: Boolean,
    val receivedAtMs: Long?,
    val outgoing: Boolean = false,
    val serverAccepted: Boolean = false,
    val replyTo: String? = null,
    val reactions: Map<String, Set<String>> = emptyMap(),
    val deleted: Boolean = false,
    val editable: Boolean = false,
    val structured: Boolean = false,
)
