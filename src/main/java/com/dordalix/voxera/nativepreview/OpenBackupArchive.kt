/*
 * Opens a backup archive off the main thread and reports the outcome through Compose state.
 * `readBackupArchive` runs on the IO dispatcher. The parsed peers, restored ids and status text
 * are published only if the QA session still has the same user.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun openBackupArchive(
    secret: CharArray,
    active: VoxeraApiGateway.Session,
    context: Context,
    uri: Uri,
    shouldImport: Boolean,
    archive: MutableState<List<BackupArchivePeer>>,
    viewing: MutableState<String?>,
    restoredIds: MutableState<List<String>>,
    locale: String,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) {
        readBackupArchive(context, uri, secret, active, shouldImport)
    }
    // The caller's secret is wiped as soon as the read returns, whatever the outcome.
    secret.fill('\u0000')
    // If the user changed during the read, the result is dropped without touching any state except
    // `busy`.
    if (NativeQaSession.value?.userId == active.userId) {
        if (result.isSuccess) {
            val parsed = result.getOrThrow()
            val (parsedArchive, importedPeerId) = parsed
            archive.value = parsedArchive
            viewing.value = null
            if (importedPeerId != null) {
                // Adding, de-duplicating and sorting keeps a repeated import of the same peer from
                // listing it twice.
                restoredIds.value = (restoredIds.value + importedPeerId).distinct().sorted()
                status.value = backupText(locale, "history_restored")
            } else {
                status.value = backupText(locale, "readonly_opened")
            }
        }
        // On failure, any previously shown archive is cleared.
        if (result.exceptionOrNull() != null) {
            archive.value = emptyList()
            status.value = backupText(locale, "archive_invalid")
        }
    }
    // This is reached on every path, so the busy flag always resets.
    busy.value = false
}
