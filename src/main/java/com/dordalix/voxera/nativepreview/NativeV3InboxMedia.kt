/*
 * Wires the conversation's media features to Android activity-result launchers and hands what they
 * capture to helpers declared elsewhere. rememberNativeV3AttachmentSaver returns a
 * document-creation launcher whose callback reads and clears the shared pendingDownload slot, then
 * saves in a coroutine. NativeV3InboxMediaActions keeps one audio recorder and one pending video
 * file for its time in the composition. Permission launchers gate recording, and the video result
 * is checked against NativeMediaNotePolicy before encryption, with the temporary file deleted on
 * each exit path. The shared sending flag disables buttons during an upload, and status receives
 * localized progress and error text.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The conversation's "Verify and save" launcher: the bubble sets pendingDownload and launches it
 * with the file name; the chosen document receives the verified plaintext.
 */
@Composable
internal fun rememberNativeV3AttachmentSaver(
    session: VoxeraApiGateway.Session?,
    api: VoxeraApiGateway,
    pendingDownload: MutableState<NativeV3AttachmentDescriptor?>,
    sending: MutableState<Boolean>,
    status: MutableState<String>,
): ManagedActivityResultLauncher<String, Uri?> {
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    return rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val descriptor = pendingDownload.value
        // The slot is cleared before the checks, so a cancelled picker (null uri) or a missing
        // session still leaves no stale descriptor for the next save.
        pendingDownload.value = null
        // If the uri, the descriptor or the session is missing, the callback ends silently and
        // status is left unchanged.
        if (uri == null || descriptor == null || session == null) return@rememberLauncherForActivityResult
        // The save runs in the composition's coroutine scope, so it is cancelled if this
        // composable leaves the composition; sending and status are handed to saveAttachment along
        // with the chosen uri.
        scope.launch { saveAttachment(descriptor, sending, api, session, app, uri, status) }
    }
}

/**
 * The composer's media row: attach a file, record a voice note, record a video note, and start a
 * voice or video call. Attachments and notes end as a descriptor in the draft (see
 * prepareEncryptedAttachment); a call sets activeCall, which the conversation shows as
 * NativeRealtimeCallScreen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeV3InboxMediaActions(
    session: VoxeraApiGateway.Session,
    api: VoxeraApiGateway,
    locale: String,
    draft: MutableState<String>,
    status: MutableState<String>,
    sending: MutableState<Boolean>,
    activeCall: MutableState<NativeCallLaunch?>,
    callsEnabled: Boolean,
) {
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val recorder = remember { NativeAudioNoteRecorder(app) }
    // recordingAudio starts from the recorder's own isRecording flag; after that it is changed by
    // startAudio and by whatever stopAudioNoteAndPrepare does with it.
    val recordingAudio = remember { mutableStateOf(recorder.isRecording) }
    // Holds the file the camera writes into between recordVideo and the video result; null when no
    // capture is pending.
    val pendingVideoFile = remember { mutableStateOf<File?>(null) }

    // Keyed on the recorder, so RecorderDisposer runs when this composable leaves the composition,
    // and it receives both the recorder and the pending video file.
    DisposableEffect(recorder) { RecorderDisposer(recorder, pendingVideoFile) }

    // Local helper so the Stop button and the recorder's own callback share one path that stops
    // recording and turns the note into a draft attachment.
    fun stopAudio() =
        stopAudioNoteAndPrepare(recorder, app, recordingAudio, session, scope, sending, api, draft, locale, status)

    fun startAudio() {
        try {
            // The callback passed to start lets the recorder end the note itself through
            // stopAudio; recordingAudio is set only after start returns without throwing, so a
            // failed start keeps the Record button shown.
            recorder.start { stopAudio() }
            recordingAudio.value = true
            status.value = NativeV3InboxText.text(locale, "audio_recording")
        } catch (error: Exception) {
            // The reason falls back to the exception's simple class name when it has no message,
            // e.g. a bare IllegalStateException shows as "IllegalStateException".
            status.value = NativeV3InboxText.format(locale, "media_capture_failed", "reason" to (error.message ?: error.javaClass.simpleName))
        }
    }

    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A picked document goes through with null type and name and a no-op cleanup, unlike
            // the video path below, which passes its own MIME type, file name and deletion
            // callback.
            prepareEncryptedAttachment(session, scope, sending, app, api, draft, locale, status, uri, null, null) {}
        }
    }
    // Reached only after the Record button's permission check failed; a grant starts recording at
    // once.
    val microphoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startAudio() else status.value = NativeV3InboxText.text(locale, "microphone_required")
    }
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val file = pendingVideoFile.value ?: return@rememberLauncherForActivityResult
        // A cancelled or failed capture deletes the partial file and clears the slot, so the next
        // recording starts from an empty slot.
        if (result.resultCode != Activity.RESULT_OK) {
            file.delete()
            pendingVideoFile.value = null
            status.value = NativeV3InboxText.text(locale, "video_cancelled")
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val uri = app.mediaNoteUri(file)
            // The duration is read off the main thread; any failure to read it becomes -1, which
            // acceptsVideo receives together with the file's byte length.
            val duration = withContext(Dispatchers.IO) { runCatching { app.videoNoteDurationMs(uri) }.getOrDefault(-1L) }
            // A rejected note is deleted and the slot cleared, the same as a cancelled capture.
            if (!NativeMediaNotePolicy.acceptsVideo(duration, file.length())) {
                file.delete()
                pendingVideoFile.value = null
                status.value = NativeV3InboxText.text(locale, "video_rejected")
                return@launch
            }
            // The cleanup lambda deletes the temporary file and clears the slot when
            // prepareEncryptedAttachment invokes it.
            prepareEncryptedAttachment(session, scope, sending, app, api, draft, locale, status, uri, "video/mp4", file.name) {
                file.delete()
                pendingVideoFile.value = null
            }
        }
    }

    fun recordVideo() {
        try {
            // The file is created and stored before the launch so the result callback can find it;
            // if the launch throws, the catch deletes the stored file.
            val file = app.createMediaNoteFile("video", "mp4")
            pendingVideoFile.value = file
            videoLauncher.launch(videoNoteIntent(app.mediaNoteUri(file)))
        } catch (error: Exception) {
            pendingVideoFile.value?.delete()
            pendingVideoFile.value = null
            status.value = NativeV3InboxText.format(locale, "media_capture_failed", "reason" to (error.message ?: error.javaClass.simpleName))
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            recordVideo()
        } else {
            // A denial reuses the capture-failure message, with the permission name as its reason.
            status.value = NativeV3InboxText.format(locale, "media_capture_failed", "reason" to Manifest.permission.CAMERA)
        }
    }

    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opens the system picker for any MIME type; disabled while a send is running.
        OutlinedButton(onClick = { attachLauncher.launch(arrayOf("*/*")) }, enabled = !sending.value) {
            Text(NativeV3InboxText.text(locale, "attach"))
        }
        // While recording, the Record button becomes Stop, which has no enabled condition, so it
        // still works during a send.
        if (recordingAudio.value) {
            OutlinedButton(onClick = { stopAudio() }) { Text(NativeV3InboxText.text(locale, "stop_audio")) }
        } else {
            OutlinedButton(
                onClick = {
                    if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startAudio()
                    } else {
                        microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = !sending.value,
            ) { Text(NativeV3InboxText.text(locale, "record_audio")) }
        }
        // Video recording is also blocked while a voice note is being recorded.
        OutlinedButton(
            onClick = {
                if (ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    recordVideo()
                } else {
                    cameraLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            enabled = !sending.value && !recordingAudio.value,
        ) { Text(NativeV3InboxText.text(locale, "record_video")) }
        // Call buttons ignore sending and depend only on callsEnabled; each press stores a fresh
        // launch from NativeCallWire.newLaunch.
        OutlinedButton(onClick = { activeCall.value = NativeCallWire.newLaunch("audio") }, enabled = callsEnabled) {
            Text(NativeCallText.text(locale, "audio_call"))
        }
        OutlinedButton(onClick = { activeCall.value = NativeCallWire.newLaunch("video") }, enabled = callsEnabled) {
            Text(NativeCallText.text(locale, "video_call"))
        }
    }
}
