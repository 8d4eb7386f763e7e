/*
 * Reports whether the coordinator has confirmed a session with the remote device, keyed by its id.
 */
package com.dordalix.voxera.nativepreview

suspend fun isSessionEstablished(
    handshake: AegisV3StagingHandshakeCoordinator,
    s: VoxeraApiGateway.Session,
    remote: ChatDevice
): Boolean = handshake.sessionConfirmed(s, remote.id)
