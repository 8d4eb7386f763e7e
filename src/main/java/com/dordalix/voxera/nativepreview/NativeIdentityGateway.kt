/*
 * Declares suspending identity calls, each returning a NativeOperation: device-binding
 * verification, current-identity lookup and sign-out.
 */
package com.dordalix.voxera.nativepreview

interface NativeIdentityGateway {

    suspend fun verifyDeviceBinding(): NativeOperation<VerifiedNativeIdentity>

    suspend fun currentIdentity(): NativeOperation<VerifiedNativeIdentity>

    suspend fun signOut(): NativeOperation<Unit>
}
