/*
 * Publishes the drafted status text for the active session and reports the result through Compose
 * state. Like the delete action, it checks the user and device against NativeQaSession before and
 * after the request, which runs on the IO dispatcher.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PublishFamilyStatusAction(
    active: VoxeraApiGateway.Session,
    busy: MutableState<Boolean>,
    body: MutableState<String>,
    gateway: VoxeraApiGateway,
    consent: MutableState<Boolean>,
    refresh: MutableIntState,
    locale: String,
    message: MutableState<String>,
) {
    if (NativeQaSession.value?.userId != active.userId) {
        busy.value = false
        return
    }
    if (NativeQaSession.value?.deviceId != active.deviceId) {
        busy.value = false
        return
    }
    // The draft is read once here, so edits made while the request runs are not sent.
    val text = body.value
    val operation = withContext(Dispatchers.IO) { publishFamilyStatusRequest(gateway, active, text) }
    // The session may have changed while the request was running
    if (NativeQaSession.value?.userId != active.userId) return
    if (NativeQaSession.value?.deviceId != active.deviceId) return
    val reason = when (operation) {
        is NativeOperation.Success -> {
            // Only on success are the draft and consent cleared and refresh raised by one.
            // Rejected or unavailable results keep the draft and show the returned reason.
            body.value = ""
            consent.value = false
            refresh.intValue = refresh.intValue + 1
            translate(locale, "published")
        }
        is NativeOperation.Rejected -> operation.reason
        is NativeOperation.Unavailable -> operation.reason
    }
    message.value = reason
    busy.value = false
}

private fun translate(locale: String, key: String): String = NativeFamilyStatusText.text(locale, key)
