/*
 * Runs a delete or vote action on a report off the main thread, shows the localized success text
 * or the gateway's reason as status, and clears the loading flag at the end.
 */
package com.dordalix.voxera.nativepreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyScamFeedAction(
    kind: String,
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    post: CommunityReport,
    locale: String,
    status: (String) -> Unit,
    refresh: () -> Unit,
    loading: (Boolean) -> Unit,
) {
    val op = withContext(Dispatchers.IO) { requestScamFeedAction(kind, api, active, post) }
    val ok = op is NativeOperation.Success
    status(when (op) {
        is NativeOperation.Success -> NativeScamFeedText.text(locale, "operation_registered")
        is NativeOperation.Rejected -> op.reason
        is NativeOperation.Unavailable -> op.reason
    })
    // Only a successful action calls refresh; rejected or unavailable results only set status.
    if (ok) refresh()
    // Loading is cleared last on every result, after the status and any refresh have run.
    loading(false)
}
