/*
 * Fetches the pending group send kept for this session's user and device.
 */
package com.dordalix.voxera.nativepreview

suspend fun loadPendingGroupSend(
    groupStore: AegisV3HandshakeStore,
    session: VoxeraApiGateway.Session,
): AegisV3HandshakeStore.PendingGroupSend? =
    groupStore.pendingGroupSend(session.userId, session.deviceId)
