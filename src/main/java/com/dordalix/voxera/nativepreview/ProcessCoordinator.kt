/*
 * Runs the staging handshake coordinator's processing for the given session, returning its result.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun processCoordinator(
    coordinator: AegisV3StagingHandshakeCoordinator,
    session: VoxeraApiGateway.Session
) = coordinator.process(session)
