/*
 * Builds a backup for the signed-in owner, encrypts it with the passphrase and writes it to the
 * chosen URI, wrapping any failure in the Result.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri

internal fun exportBackup(request: BackupExportRequest, context: Context, uri: Uri): Result<Unit> = runCatching {
    // Fails unless the request's owner and device match the current session.
    require(NativeQaSession.value?.userId == request.owner && NativeQaSession.value?.deviceId == request.device)
    val clear = buildBackup(context, request.owner, request.device, request.ids, request.scope)
    val encrypted = try {
        NativeConversationBackupCodec.encrypt(clear, request.pass)
    } catch (error: Throwable) {
        clear.fill(0)
        request.pass.fill('\u0000')
        throw error
    }
    clear.fill(0)
    request.pass.fill('\u0000')
    try {
        context.contentResolver.openOutputStream(uri, "w")?.use {
            it.write(encrypted)
            it.flush()
        } ?: error("vxb_provider_write_failed")
    } finally {
        // The ciphertext is wiped whether or not the write succeeds.
        encrypted.fill(0)
    }
}
