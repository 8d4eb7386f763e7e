/*
 * Asks the gateway to hang up the target alert's id, authorized by the session's access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun requestHangup(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    target: FamilyAlert,
): NativeOperation<JSONObject> = api.requestFamilyHangup(active.accessToken, target.id)
