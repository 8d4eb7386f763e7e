/*
 * Deletes one family status for the active session and reports the result through Compose state.
 * The user and device are checked against NativeQaSession both before and after the request, which
 * runs on the IO dispatcher, so switching session stops the action.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeleteFamilyStatusAction(
    active: VoxeraApiGateway.Session,
    busy: MutableState<Boolean>,
    gateway: VoxeraApiGateway,
    id: String,
    refresh: MutableIntState,
    locale: String,
    message: MutableState<String>,
) {
    // If either the user or the device differs, the action ends before any request is sent,
    // clearing busy and leaving the message unset.
    if (NativeQaSession.value?.userId != active.userId) {
        busy.value = false
        return
    }
    if (NativeQaSession.value?.deviceId != active.deviceId) {
        busy.value = false
        return
    }
    val operation = withContext(Dispatchers.IO) { deleteFamilyStatusRequest(gateway, active, id) }
    // The session may have changed while the request was running
    if (NativeQaSession.value?.userId != active.userId) return
    if (NativeQaSession.value?.deviceId != active.deviceId) return
    val reason = when (operation) {
        is NativeOperation.Success -> {
            // Only a success changes refresh, raising it by one (for example from 3 to 4).
            // Rejected and unavailable results pass their own reason through as the message.
            refresh.intValue = refresh.intValue + 1
            translate(locale, "deleted")
        }
        is NativeOperation.Rejected -> operation.reason
        is NativeOperation.Unavailable -> operation.reason
    }
    message.value = reason
    busy.value = false
}

private fun translate(locale: String, key: String): String = NativeFamilyStatusText.text(locale, key)
