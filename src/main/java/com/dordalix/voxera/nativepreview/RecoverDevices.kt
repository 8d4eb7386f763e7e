/*
 * Tries session recovery for each of a recipient's devices and returns one result per device.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

suspend fun recoverDevices(
    current: ChatRecipient,
    app: Context,
    s: VoxeraApiGateway.Session
): List<NativeOperation<String>> {
    // Each device gets its own coordinator built from its id and identity, and results keep device
    // order, so no devices means an empty list.
    return current.devices.map { device ->
        AegisV3StagingHandshakeCoordinator(
            app, device.id, current.user, device.identity
        ).recoverDesynchronizedSession(s, device.id)
    }
}
