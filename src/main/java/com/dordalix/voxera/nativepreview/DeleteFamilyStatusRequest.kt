/*
 * Deletes one status by id with the session's access token and returns the gateway's result
 * unchanged.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun deleteFamilyStatusRequest(
    gateway: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    id: String,
): NativeOperation<JSONObject> {
    return gateway.deleteFamilyStatus(active.accessToken, id)
}
