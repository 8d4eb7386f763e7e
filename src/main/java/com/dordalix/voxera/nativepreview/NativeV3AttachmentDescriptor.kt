/*
 * Holds the parsed descriptor fields needed to verify and decrypt one attachment.
 */
package com.dordalix.voxera.nativepreview

data class NativeV3AttachmentDescriptor(
    val id: String,
    val key: ByteArray,
    val nonce: ByteArray,
    val digest: ByteArray,
    val mime: String,
    val name: String,
    val clearSize: Int
)
