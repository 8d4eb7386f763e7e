/*
 * Starts a handshake with one remote device by passing its id and the session to the coordinator.
 */
package com.dordalix.voxera.nativepreview

suspend fun beginHandshake(
    handshake: AegisV3StagingHandshakeCoordinator,
    s: VoxeraApiGateway.Session,
    remote: ChatDevice
): NativeOperation<String> = handshake.begin(s, remote.id)
