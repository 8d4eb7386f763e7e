/*
 * These helpers chain to record a video note. A temp file is created in a media-notes folder under
 * the cache directory and exposed through a FileProvider URI whose authority is the package name
 * plus ".media-notes". A camera intent writes to that URI, and the recorded duration is read back
 * afterwards.
 */
package com.dordalix.voxera.nativepreview

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

internal fun Context.createMediaNoteFile(prefix: String, extension: String): File =
    File(cacheDir, "media-notes").also(File::mkdirs).let { directory ->
        File.createTempFile("voxera_${prefix}_", ".$extension", directory)
    }

internal fun Context.mediaNoteUri(file: File): Uri =
    FileProvider.getUriForFile(this, "$packageName.media-notes", file)

internal fun videoNoteIntent(output: Uri): Intent =
    Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, output)
        putExtra(MediaStore.EXTRA_DURATION_LIMIT, NativeMediaNotePolicy.VIDEO_MAX_DURATION_SECONDS)
        putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The clip data carries the output URI so that the grant flags reach the camera app,
        // because the EXTRA_OUTPUT extra alone is not covered by them.
        clipData = ClipData.newRawUri("Voxera video note", output)
    }

internal fun Context.videoNoteDurationMs(uri: Uri): Long = MediaMetadataRetriever().run {
    try {
        setDataSource(this@videoNoteDurationMs, uri)
        // Missing or non-numeric duration metadata yields -1, which
        // NativeMediaNotePolicy.acceptsVideo rejects because its range starts at 1.
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
    } finally {
        release()
    }
}
