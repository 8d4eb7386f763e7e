/*
 * Reports a family SMS alert through the gateway, authorized by the active session's access token.
 */
package com.dordalix.voxera.nativepreview

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SmsAlertReport(
    private val gateway: VoxeraApiGateway,
    private val active: VoxeraApiGateway.Session,
    private val tail: String
) {
    suspend operator fun invoke(scope: CoroutineScope): NativeOperation<JSONObject> {
        // The gateway's operation result is returned unchanged.
        return gateway.reportFamilySmsAlert(active.accessToken, tail)
    }
}
