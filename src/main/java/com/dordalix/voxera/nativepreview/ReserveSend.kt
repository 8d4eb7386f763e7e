/*
 * Records a group send in the handshake store under the session's user and device, tagged with the
 * group's id and revision.
 */
package com.dordalix.voxera.nativepreview

internal fun reserveSend(
  groupStore: AegisV3HandshakeStore,
  session: VoxeraApiGateway.Session,
  fresh: V3Group,
  roster: String,
  wire: String,
  targets: LinkedHashMap<String, List<Int>>,
) {
  groupStore.reserveGroupSend(
    session.userId,
    session.deviceId,
    fresh.id,
    fresh.revision,
    roster,
    wire,
    targets,
  )
}
