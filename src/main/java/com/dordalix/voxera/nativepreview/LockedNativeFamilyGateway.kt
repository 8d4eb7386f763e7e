/*
 * Stands in for the family gateway: each of its three operations returns
 * NativeOperation.Unavailable with a fixed reason and ignores its arguments, so recipients are
 * never read, stored or alerted.
 */
package com.dordalix.voxera.nativepreview

class LockedNativeFamilyGateway : NativeFamilyGateway {
    override suspend fun recipients(): NativeOperation<List<NativeEmergencyRecipient>> =
        NativeOperation.Unavailable("Secure emergency contact storage not connected")

    override suspend fun saveRecipient(recipient: NativeEmergencyRecipient): NativeOperation<Unit> =
        NativeOperation.Unavailable("Secure emergency contact storage not connected")

    override suspend fun requestSos(recipientIds: List<String>): NativeOperation<Unit> =
        NativeOperation.Unavailable("SOS dispatch and acknowledgement contracts not connected")
}
