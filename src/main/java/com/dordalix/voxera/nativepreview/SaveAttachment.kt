/*
 * Writes the given bytes to a content URI through the app's resolver.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri

internal suspend fun writeAttachmentBytes(app: Context, uri: Uri, clear: ByteArray) {
    // A null stream from the provider throws IllegalStateException instead.
    val stream = app.contentResolver.openOutputStream(uri, "w")
        ?: error("attachment_provider_write_failed")
    stream.use {
        it.write(clear)
        it.flush()
    }
}
