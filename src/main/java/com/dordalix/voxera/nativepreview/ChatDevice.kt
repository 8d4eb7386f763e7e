/*
 * Pairs a chat device's numeric id with its identity string.
 */
package com.dordalix.voxera.nativepreview

data class ChatDevice(
    val id: Int,
    val identity: String,
)
