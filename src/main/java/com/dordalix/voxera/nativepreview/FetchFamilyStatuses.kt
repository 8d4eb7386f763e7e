/*
 * Loads the family statuses with the session's access token and returns the gateway's result as it
 * is.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun fetchFamilyStatuses(gateway: VoxeraApiGateway, active: VoxeraApiGateway.Session): NativeOperation<JSONObject> {
    return gateway.familyStatuses(active.accessToken)
}
