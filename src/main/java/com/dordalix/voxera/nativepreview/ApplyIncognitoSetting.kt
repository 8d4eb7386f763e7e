/*
 * Sends the incognito choice to the server on the IO dispatcher, then updates Compose state: the
 * confirmed flag on success, the reason as status otherwise, and the loading flag cleared in every
 * case.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyIncognitoSetting(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    enabled: Boolean,
    incognito: MutableState<Boolean>,
    status: MutableState<String>,
    loading: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { api.setIncognito(active.accessToken, enabled) }
    val message = when (result) {
        is NativeOperation.Success -> {
            // Stores the server's value, not the requested one; a missing key reads as false.
            incognito.value = result.value.optBoolean("incognito")
            "Preferencia confirmada por el servidor."
        }
        is NativeOperation.Rejected -> result.reason
        is NativeOperation.Unavailable -> result.reason
    }
    status.value = message
    loading.value = false
}
