package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.Pair
import kotlin.Triple
import kotlin.io.use

internal suspend fun prepareEncryptedAttachment(
    app: Context,
    uri: Uri,
    nameOverride: String?,
    mimeOverride: String?,
): Pair<Triple<NativeV3EncryptedAttachment, String, String>, Int> {
    val resolver = app.contentResolver
    // A missing descriptor gives -1, which then fails the size check.
    val declaredSize = resolver.openAssetFileDescriptor(uri, "r")
        ?.use { descriptor -> descriptor.length }
        ?: -1L
    // Attachments must be between 1 byte and 25 MiB.
    require(declaredSize in 1L..25L * 1024 * 1024) { "attachment_size_invalid" }

    // The bytes actually read are checked against the same range, since the declared length may
    // differ.
    val plaintext = resolver.openInputStream(uri)?.use { stream ->
        stream.readBytes().also { bytes ->
            require(bytes.size in 1..25 * 1024 * 1024)
        }
    } ?: throw IllegalArgumentException("attachment_unreadable")

    // Names are cut to 120 characters, with "archivo" when none is found.
    val fileName = nameOverride ?: resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.take(120) else null
    } ?: "archivo"

    // Only a lowercase type/subtype is kept, otherwise octet-stream.
    val mime = mimeOverride
        ?: resolver.getType(uri)
            ?.lowercase()
            ?.takeIf { Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$").matches(it) }
        ?: "application/octet-stream"

    return try {
        Triple(NativeV3AttachmentCodec.encrypt(plaintext), mime, fileName) to plaintext.size
    } finally {
        // Wipe the plaintext copy once it has been encrypted.
        plaintext.fill(0)
    }
}

/**
 * The composer's whole attachment step, for a picked file or a recorded note: encrypts it, reserves
 * and uploads the ciphertext, then leaves the descriptor in the draft, so the message goes out only
 * when the user confirms sending to all devices. Null media type or name are read from the
 * provider. onFinished runs on every path, after the work.
 */
internal fun prepareEncryptedAttachment(
    session: VoxeraApiGateway.Session,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    app: Context,
    api: VoxeraApiGateway,
    draft: MutableState<String>,
    locale: String,
    status: MutableState<String>,
    sourceUri: Uri,
    declaredMediaType: String?,
    declaredFileName: String?,
    onFinished: () -> Unit,
) {
    sending.value = true
    scope.launch {
        try {
            val (prepared, clearSize) = withContext(Dispatchers.IO) {
                prepareEncryptedAttachment(app, sourceUri, declaredFileName, declaredMediaType)
            }
            val (encrypted, mime, name) = prepared
            try {
                val created = withContext(Dispatchers.IO) { createEncryptedAttachment(api, session, encrypted) }
                if (created !is NativeOperation.Success) throw IllegalStateException(created.reason())
                val uploaded = withContext(Dispatchers.IO) { uploadEncryptedAttachment(api, session, created, encrypted) }
                if (uploaded !is NativeOperation.Success) throw IllegalStateException(uploaded.reason())
                draft.value = NativeV3AttachmentCodec.descriptor(
                    created.value.getString("id"), encrypted, mime, name, clearSize,
                )
            } finally {
                // The key now lives only in the draft's descriptor.
                encrypted.ciphertext.fill(0)
                encrypted.key.fill(0)
            }
            status.value = NativeV3InboxText.status(
                locale,
                "Adjunto cifrado preparado. Confirma el envío a todos los dispositivos.",
            )
        } catch (error: Exception) {
            status.value = NativeV3InboxText.status(
                locale,
                "Adjunto rechazado: ${error.message?.take(100) ?: "no disponible"}",
            )
        } finally {
            sending.value = false
            onFinished()
        }
    }
}

private fun NativeOperation<*>.reason(): String = when (this) {
    is NativeOperation.Rejected -> reason
    is NativeOperation.Unavailable -> reason
    is NativeOperation.Success -> "no disponible"
}
