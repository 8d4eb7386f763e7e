/*
 * Immutable value pairing a user id, a numeric device id and an identity key.
 */
package com.dordalix.voxera.nativepreview

data class PendingV3Sender(
    val userId: String,
    val deviceId: Int,
    val identityKey: String,
)
