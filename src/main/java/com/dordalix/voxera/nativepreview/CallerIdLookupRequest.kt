/*
 * Wraps one caller-ID lookup, where fetch passes the session's access token and the query to the
 * gateway.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal class CallerIdLookupRequest(
    private val gateway: VoxeraApiGateway,
    private val snapshot: VoxeraApiGateway.Session,
    private val query: String,
) {
    suspend fun fetch(): NativeOperation<JSONObject> = gateway.lookupCallerId(snapshot.accessToken, query)
}
