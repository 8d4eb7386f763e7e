package com.dordalix.voxera.nativepreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishScamFeedAndReset(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    draftCategory: String,
    title: String,
    body: String,
    onComplete: () -> Unit,
    locale: String,
    onStatus: (String) -> Unit,
    onLoading: (Boolean) -> Unit,
) {
    // The request runs on the IO dispatcher; the state writes below happen after withContext
    // returns.
    val op = withContext(Dispatchers.IO) { requestPublishScamFeed(api, active, draftCategory, title, body) }
    onStatus(when (op) {
        is NativeOperation.Success -> {
            // onComplete (clearing the draft and bumping the refresh) runs only on success; on
            // failure every input stays as typed.
            onComplete()
            NativeScamFeedText.text(locale, "published")
        }
        is NativeOperation.Rejected -> op.reason
        is NativeOperation.Unavailable -> op.reason
    })
    // Reached for every result of op.
    onLoading(false)
}
