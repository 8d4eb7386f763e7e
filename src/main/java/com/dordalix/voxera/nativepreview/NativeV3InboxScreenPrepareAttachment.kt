package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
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
