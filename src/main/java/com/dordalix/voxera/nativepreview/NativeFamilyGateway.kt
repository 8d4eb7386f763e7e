/*
 * Declares suspend operations to list and save emergency recipients and to request an SOS for
 * chosen recipient ids, each wrapped in NativeOperation.
 */
package com.dordalix.voxera.nativepreview

interface NativeFamilyGateway {
    suspend fun recipients(): NativeOperation<List<NativeEmergencyRecipient>>
    suspend fun saveRecipient(recipient: NativeEmergencyRecipient): NativeOperation<Unit>
    suspend fun requestSos(recipientIds: List<String>): NativeOperation<Unit>
}
