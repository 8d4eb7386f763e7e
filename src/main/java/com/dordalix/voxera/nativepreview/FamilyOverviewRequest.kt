/*
 * Wraps one family overview request, where fetch passes the session's access token to the gateway.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

private class FamilyOverviewRequest(
    private val gateway: VoxeraApiGateway,
    private val active: VoxeraApiGateway.Session,
) {
    suspend fun fetch(): NativeOperation<JSONObject> = gateway.familyOverview(active.accessToken)
}
