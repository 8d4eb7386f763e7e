/*
 * Asks the gateway to remove the signed-in user, identified by the session user id, from the
 * selected group.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal fun removeV3GroupMemberCall(
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    selected: V3Group
): NativeOperation<JSONObject> = api.removeV3GroupMember(
    session.accessToken, selected.id, session.userId
)
