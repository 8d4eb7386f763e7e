package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyScamFeedAction(
    kind: String,
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    post: CommunityReport,
    locale: String,
    status: MutableState<String>,
    refresh: MutableIntState,
    loading: MutableState<Boolean>,
) {
    // The request runs on the IO dispatcher, off the caller's context.
    val op = withContext(Dispatchers.IO) { requestScamFeedAction(kind, api, active, post) }
    val ok = op is NativeOperation.Success
    status.value = when (op) {
        is NativeOperation.Success -> translate(locale, "operation_registered")
        is NativeOperation.Rejected -> op.reason
        is NativeOperation.Unavailable -> op.reason
    }
    // Only a successful action bumps refresh; rejected or unavailable results only set status.
    if (ok) refresh.value += 1
    // Cleared whatever result op has.
    loading.value = false
}
