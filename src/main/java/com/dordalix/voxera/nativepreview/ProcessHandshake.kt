/*
 * Passes the session to the handshake coordinator's process call, returning its result.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun processHandshake(
    handshake: AegisV3StagingHandshakeCoordinator,
    session: VoxeraApiGateway.Session,
) = handshake.process(session)
