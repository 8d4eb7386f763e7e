/*
 * Publishes the text with the session's access token and a constant true flag, and returns the
 * gateway's result.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun publishFamilyStatusRequest(
    gateway: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    text: String,
): NativeOperation<JSONObject> {
    return gateway.publishFamilyStatus(active.accessToken, text, true)
}
