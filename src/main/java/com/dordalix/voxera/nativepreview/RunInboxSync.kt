/*
 * Runs an inbox sync off the main thread and maps its outcome (success, unavailable or rejected)
 * to a localized status message.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runInboxSync(
    app: Context,
    locale: String,
    status: MutableState<String>,
    refresh: MutableIntState,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { app.syncInbox() }
    status.value = when (result) {
        is NativeOperation.Success -> NativeSealedInboxText.text(locale, "sync_done")
        is NativeOperation.Unavailable -> NativeSealedInboxText.text(locale, "sync_pending")
        is NativeOperation.Rejected -> NativeSealedInboxText.text(locale, "sync_stopped")
    }
    // The counter is incremented and the busy flag cleared for every outcome, so a rejected or
    // pending sync also triggers a reload.
    refresh.intValue += 1
    busy.value = false
}
