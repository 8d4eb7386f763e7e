/*
 * Asks the gateway for pending handshakes, passing only the session's access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

suspend fun fetchPendingHandshakes(
    api: VoxeraApiGateway,
    s: VoxeraApiGateway.Session
): NativeOperation<JSONObject> = api.v3PendingHandshakes(s.accessToken)
