/*
 * Shows a screen where the signed-in user checks, uploads, verifies and deletes their avatar photo
 * through VoxeraApiGateway. The composable's remembered state (prepared photo, busy, consent,
 * configured, status, delete dialog) is shared by every handler. Each gateway call runs on
 * Dispatchers.IO, sets busy while it runs, and writes either a localized text or the gateway's
 * reason into status. A picked image first goes through prepareAvatar, which shrinks it and
 * encodes it as JPEG. Upload is enabled only once a prepared photo exists and consent is ticked.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.Base64

@Composable
fun NativeAvatarScreen() {
    val context = LocalContext.current
    // Read once per composition; when it is null the action buttons are hidden and only the
    // notices and status are shown.
    val session = NativeQaSession.value
    val gateway = remember { VoxeraApiGateway("https://avatar-edge.example") }
    val scope = rememberCoroutineScope()
    val language = LocalVoxeraLocale.current
    fun t(key: String) = NativeAvatarText.text(language, key)
    var prepared by remember { mutableStateOf<PreparedAvatar?>(null) }
    var busy by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    var configured by remember { mutableStateOf(false) }
    // Keyed on language so the initial text is rebuilt in the new language instead of keeping the
    // old string.
    var status by remember(language) { mutableStateOf(t("checking")) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Ignores the answer if another user signed in while the request was running.
    suspend fun check() {
        // With no session this returns before busy is set, so the spinner state is never left on.
        val active = session ?: return
        busy = true
        val result = withContext(Dispatchers.IO) { gateway.myAvatarStatus(active.accessToken) }
        if (NativeQaSession.value?.userId == active.userId) {
            when (result) {
                is NativeOperation.Success -> {
                    configured = result.value.optBoolean("configured")
                    status = t(if (configured) "registered" else "not_registered")
                }
                is NativeOperation.Rejected -> status = result.reason
                is NativeOperation.Unavailable -> status = result.reason
            }
        }
        // Cleared even when the answer was discarded for a different user, so the buttons are
        // re-enabled either way.
        busy = false
    }

    // Reruns, cancelling any run still in progress, whenever the user, the token or the language
    // changes.
    LaunchedEffect(session?.userId, session?.accessToken, language) {
        // Drops a photo and consent chosen under the previous session so they cannot be uploaded
        // under the new one.
        prepared = null
        consent = false; configured = false
        if (session != null) check() else status = t("login_required")
    }

    // GetContent gives null when the picker is cancelled, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            busy = true
            scope.launch {
                val result = withContext(Dispatchers.IO) { prepareAvatar(context, uri) }
                // Consent is reset for every new pick, so each photo needs its own tick before
                // upload.
                prepared = result; consent = false
                if (result == null) status = t("invalid_image")
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t("title"), style = MaterialTheme.typography.titleLarge)
        Text(t("privacy_notice"), style = MaterialTheme.typography.bodyMedium)
        Text(status)
        if (configured) Text(t("active"), style = MaterialTheme.typography.titleMedium)
        prepared?.image?.let { Image(it, t("preview_cd"), modifier = Modifier.size(140.dp)) }
        if (session != null) {
            OutlinedButton({ picker.launch("image/*") }, enabled = !busy) { Text(t("select_photo")) }
            prepared?.let {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(consent, { consent = it })
                    Text(t("consent"), style = MaterialTheme.typography.bodySmall)
                }
                Button({
                    // Re-reads prepared at click time, so the photo sent is the one shown in the
                    // preview.
                    val photo = prepared ?: return@Button
                    busy = true
                    scope.launch {
                        // Sends the Base64 JPEG text built by prepareAvatar. On success the
                        // preview and consent are cleared and the screen shows the avatar as
                        // active.
                        when (val result = withContext(Dispatchers.IO) { gateway.upsertAvatar(session.accessToken, photo.encoded) }) {
                            is NativeOperation.Success -> { configured = true; prepared = null; consent = false; status = t("updated") }
                            is NativeOperation.Rejected -> status = result.reason
                            is NativeOperation.Unavailable -> status = result.reason
                        }
                        busy = false
                    }
                }, enabled = !busy && consent) { Text(t(if (busy) "saving" else "upload")) }
            }
            // Only offered when an avatar is registered. It opens the confirmation dialog instead
            // of deleting at once.
            if (configured) OutlinedButton({ confirmDelete = true }, enabled = !busy) { Text(t("delete_avatar")) }
            OutlinedButton({
                scope.launch {
                    busy = true
                    when (val result = withContext(Dispatchers.IO) { gateway.verifyMyAvatar(session.accessToken) }) {
                        is NativeOperation.Success -> status = t(if (result.value.optBoolean("verified")) "registered" else "not_registered")
                        is NativeOperation.Rejected -> status = result.reason
                        is NativeOperation.Unavailable -> status = result.reason
                    }
                    busy = false
                }
            }, enabled = !busy) { Text(t("verify")) }
        }
    }
    // The confirm button closes the dialog before the delete starts, so a second tap cannot start
    // a second request.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text(t("delete_title")) },
        text = { Text(t("delete_body")) },
        confirmButton = { TextButton({ confirmDelete = false; if (session != null) { busy = true; scope.launch {
            when (val result = withContext(Dispatchers.IO) { gateway.deleteAvatar(session.accessToken) }) {
                is NativeOperation.Success -> { configured = false; prepared = null; status = t("not_registered") }
                is NativeOperation.Rejected -> status = result.reason
                is NativeOperation.Unavailable -> status = result.reason
            }
            busy = false } } }) { Text(t("delete")) } },
        dismissButton = { TextButton({ confirmDelete = false }) { Text(t("cancel")) } }
    )
}

/**
 * Returns null for any thrown exception, an unreadable stream, out-of-range dimensions, a failed
 * compression or a result over the size limit.
 */
internal fun prepareAvatar(context: Context, source: Uri): PreparedAvatar? = try {
    // The first pass decodes only the header, so outWidth and outHeight are filled without
    // allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val width = bounds.outWidth; val height = bounds.outHeight
    // If the stream could not be opened, or the header was not readable, the dimensions stay
    // outside 1..30000 and the image is rejected here.
    if (width !in 1..30_000 || height !in 1..30_000) return null
    // Power-of-two subsampling so the decoded longer side is at most 512 px.
    var sample = 1
    // Example: for 4000×3000 the sample goes 1, 2, 4, 8, because 4000/8 = 500 is the first value
    // at most 512, so the bitmap is decoded at about 500×375.
    while (maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > 512) sample *= 2
    val decoded = context.contentResolver.openInputStream(source)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    // Scales so the longer side becomes 256. For example, 500×375 becomes 256×192 (375·256/500).
    // The lower bound of 1 keeps a very thin image from getting a zero side.
    val side = 256.0; val largest = maxOf(decoded.width, decoded.height).toDouble()
    val scaled = Bitmap.createScaledBitmap(
        decoded,
        (decoded.width * side / largest).toInt().coerceAtLeast(1),
        (decoded.height * side / largest).toInt().coerceAtLeast(1),
        true,
    )
    // createScaledBitmap can return the same bitmap when the size is unchanged, so only a separate
    // source is recycled.
    if (scaled !== decoded) decoded.recycle()
    val output = ByteArrayOutputStream()
    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)) return null
    // The limit is 400·1024 = 409600 bytes of JPEG, checked before Base64 encoding.
    val bytes = output.toByteArray(); if (bytes.size > 400 * 1024) return null
    // The ImageBitmap feeds the on-screen preview, and the Base64 string is what upsertAvatar
    // sends.
    PreparedAvatar(scaled.asImageBitmap(), Base64.getEncoder().encodeToString(bytes))
} catch (e: Exception) { null }
