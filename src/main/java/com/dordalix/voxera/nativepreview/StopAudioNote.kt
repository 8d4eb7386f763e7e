/*
 * Stops the audio-note recorder and clears the recording flag. When a file was produced, it passes
 * the file to prepareEncryptedAttachment as an audio/mp4 attachment named after the file.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun stopAudioNoteAndPrepare(
    recorder: NativeAudioNoteRecorder,
    app: Context,
    recordingAudio: MutableState<Boolean>,
    session: VoxeraApiGateway.Session,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    api: VoxeraApiGateway,
    draft: MutableState<String>,
    locale: String,
    status: MutableState<String>
) {
    val file = recorder.stop()
    // The flag is cleared even when stop returns no file, so the UI leaves recording mode either
    // way.
    recordingAudio.value = false
    // The trailing lambda deletes the recorded file, and prepareEncryptedAttachment decides when
    // it runs.
    file?.also { audio -> prepareEncryptedAttachment(
        session = session,
        scope = scope,
        sending = sending,
        app = app,
        api = api,
        draft = draft,
        locale = locale,
        status = status,
        sourceUri = app.mediaNoteUri(audio),
        declaredMediaType = "audio/mp4",
        declaredFileName = audio.name
    ) { audio.delete() } }
}
