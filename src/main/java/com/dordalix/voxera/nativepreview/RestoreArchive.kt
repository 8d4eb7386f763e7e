/*
 * Opens a restored archive off the main thread, then puts the parsed peers or a failure message
 * into Compose state and clears the busy flag.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreArchive(
    current: VoxeraApiGateway.Session,
    context: Context,
    id: String,
    archive: MutableState<List<BackupArchivePeer>>,
    viewing: MutableState<String?>,
    locale: String,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Reading and parsing run on the IO dispatcher, and the state writes below happen back on the
    // caller's context.
    val loaded = withContext(Dispatchers.IO) {
        readArchiveResult(context, current, id)
    }
    // Only apply the result if the same user and device are still signed in
    val stillActive = NativeQaSession.value?.userId == current.userId &&
        NativeQaSession.value?.deviceId == current.deviceId
    if (stillActive) {
        loaded.onSuccess {
            archive.value = it
            viewing.value = null
            status.value = backupText(locale, "restored_opened")
        }.onFailure {
            status.value = backupText(locale, "restored_verify_failed")
        }
    }
    // Cleared whether or not the result was applied.
    busy.value = false
}
