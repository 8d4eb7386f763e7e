/*
 * Reads the pending group send stored for this session's user and device.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun loadPendingGroupSend(
    groupStore: AegisV3HandshakeStore,
    session: VoxeraApiGateway.Session
): AegisV3HandshakeStore.PendingGroupSend = groupStore.pendingGroupSend(session.userId, session.deviceId)
