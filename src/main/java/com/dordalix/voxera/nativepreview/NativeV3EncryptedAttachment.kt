/*
 * Holds encrypt output: ciphertext with tag, key, nonce and ciphertext digest.
 */
package com.dordalix.voxera.nativepreview

data class NativeV3EncryptedAttachment(
    val ciphertext: ByteArray,
    val key: ByteArray,
    val nonce: ByteArray,
    val digest: ByteArray
)
