/*
 * Exports a backup on the IO dispatcher, then wipes the passphrase, sets a success or failure
 * status and clears the busy flag.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun runBackupExport(
    request: BackupExportRequest,
    context: Context,
    uri: Uri,
    locale: String,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { exportBackup(request, context, uri) }
    // The passphrase is wiped after export regardless of the result.
    request.pass.fill('\u0000')
    status.value = backupText(locale, if (result.isSuccess) "backup_saved" else "backup_failed")
    busy.value = false
}
