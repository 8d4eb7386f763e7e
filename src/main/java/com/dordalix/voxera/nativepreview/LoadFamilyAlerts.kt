/*
 * Fetches the family alerts as JSON using the session's access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun loadFamilyAlerts(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
): NativeOperation<JSONObject> = api.familyAlerts(active.accessToken)
