package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishScamFeedAndReset(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    draftCategory: MutableState<String>,
    title: MutableState<String>,
    body: MutableState<String>,
    consent: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    refresh: MutableIntState,
    locale: String,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // The request runs on the IO dispatcher; the state writes below happen after withContext
    // returns.
    val op = withContext(Dispatchers.IO) { requestPublishScamFeed(api, active, draftCategory, title, body) }
    status.value = when (op) {
        is NativeOperation.Success -> {
            // The draft is cleared only on success, and draftCategory is kept; on failure every
            // input stays as typed.
            title.value = ""
            body.value = ""
            consent.value = false
            creating.value = false
            // Bumping refresh gives observers of it a new value after publishing.
            refresh.value += 1
            translate(locale, "published")
        }
        is NativeOperation.Rejected -> op.reason
        is NativeOperation.Unavailable -> op.reason
    }
    // Reached for every result of op.
    loading.value = false
}
