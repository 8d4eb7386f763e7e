/*
 * Downloads an encrypted attachment on the IO dispatcher, decrypts it with the descriptor's key
 * and writes the plaintext to the chosen Uri. It reports the outcome in Spanish through status,
 * while sending marks the work as busy.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAttachment(
    descriptor: NativeV3AttachmentDescriptor,
    sending: MutableState<Boolean>,
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    app: Context,
    uri: Uri,
    status: MutableState<String>
) {
    sending.value = true
    try {
        val operation = withContext(Dispatchers.IO) { downloadEncryptedAttachment(api, session, descriptor) }
        // A Rejected or Unavailable result becomes an exception, so its reason reaches the shared
        // catch below.
        if (operation !is NativeOperation.Success) {
            val reason = when (operation) {
                is NativeOperation.Rejected -> operation.reason
                is NativeOperation.Unavailable -> operation.reason
                else -> throw NoWhenBranchMatchedException()
            }
            throw IllegalStateException(reason)
        }
        // Wipe the encrypted payload and the key as soon as decryption is done.
        val plaintext = try { NativeV3AttachmentCodec.decrypt(operation.value, descriptor) } finally { operation.value.fill(0); descriptor.key.fill(0) }
        // The plaintext is zeroed in finally, so it is wiped even if writing fails.
        try { withContext(Dispatchers.IO) { writeAttachmentBytes(app, uri, plaintext) } } finally { plaintext.fill(0) }
        status.value = "Adjunto verificado y guardado."
    } catch (error: Exception) {
        // The message is cut to 100 characters, and a null message falls back to a fixed text.
        status.value = "No se guardó el adjunto: ${error.message?.take(100) ?: "verificación fallida"}"
    } finally {
        // This runs in finally, so the busy flag resets after both success and failure.
        sending.value = false
    }
}
