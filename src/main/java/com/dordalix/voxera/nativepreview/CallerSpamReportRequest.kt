/*
 * Wraps one spam report, where fetch sends the session's access token, the submitted number and
 * the category to the gateway.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal class CallerSpamReportRequest(
    private val gateway: VoxeraApiGateway,
    private val active: VoxeraApiGateway.Session,
    private val submittedNumber: String,
    private val category: String,
) {
    suspend fun fetch(): NativeOperation<JSONObject> =
        gateway.reportCallerSpam(active.accessToken, submittedNumber, category)
}
