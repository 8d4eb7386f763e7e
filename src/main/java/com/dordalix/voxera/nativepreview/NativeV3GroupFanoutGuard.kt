package com.dordalix.voxera.nativepreview

/** With a pending group send, the reserved devices must be valid, unique and exactly the encrypted frame devices. */
internal fun v3PendingGroupFanoutAllowed(
    hasPendingGroup: Boolean,
    authenticatedRosterMatches: Boolean,
    reservedRecipientDevices: List<Int>?,
    encryptedFrameDevices: Set<Int>
): Boolean {
    // With no pending group send, nothing restricts the fanout.
    if (!hasPendingGroup) return true
    if (reservedRecipientDevices == null) return false
    // The distinct check is needed because toSet() alone would hide repeated device ids.
    return authenticatedRosterMatches &&
        reservedRecipientDevices.isNotEmpty() &&
        reservedRecipientDevices.size == reservedRecipientDevices.distinct().size &&
        reservedRecipientDevices.all { it in 1..127 } &&
        encryptedFrameDevices.isNotEmpty() &&
        reservedRecipientDevices.toSet() == encryptedFrameDevices
}
