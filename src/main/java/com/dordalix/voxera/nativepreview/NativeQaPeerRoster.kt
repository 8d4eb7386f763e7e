package com.dordalix.voxera.nativepreview

/**
 * The QA pairing rule for automatic peer discovery: a server-listed QA peer is accepted only as a
 * different device id of the pair, and only the lower device id of the pair sends the hello, so
 * the two QA devices never both start a handshake. Explicitly selected recipients do not go
 * through this roster.
 */
object NativeQaPeerRoster {
    fun permitted(localDeviceId: Int, peerDeviceId: Int): Boolean =
        localDeviceId in 1..127 && peerDeviceId in 1..127 && localDeviceId != peerDeviceId

    fun mayInitiate(localDeviceId: Int, peerDeviceId: Int): Boolean =
        permitted(localDeviceId, peerDeviceId) && localDeviceId < peerDeviceId
}
