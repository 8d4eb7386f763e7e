/*
 * Immutable record of one decoded group message, as returned by NativeV3GroupWire.decode.
 */
package com.dordalix.voxera.nativepreview

data class NativeV3GroupMessage(
    val groupId: String,
    val revision: Int,
    val messageId: String,
    val senderUserId: String,
    val sentAtMs: Long,
    val kind: String,
    val content: String,
)
