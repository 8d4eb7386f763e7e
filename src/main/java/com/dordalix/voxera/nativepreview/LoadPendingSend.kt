/*
 * Fetches the pending group send stored for the session's user and device.
 */
package com.dordalix.voxera.nativepreview

private fun loadPendingSend(
  groupStore: AegisV3HandshakeStore,
  session: VoxeraApiGateway.Session,
) = groupStore.pendingGroupSend(session.userId, session.deviceId)
