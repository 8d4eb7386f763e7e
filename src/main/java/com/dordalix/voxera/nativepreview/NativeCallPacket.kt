/*
 * Holds one call message: its id, kind, media, optional SDP text and a Long `at` value.
 */
package com.dordalix.voxera.nativepreview

data class NativeCallPacket(
    val id: String,
    val kind: String,
    val media: String,
    val sdp: String?,
    val at: Long,
)
