/*
 * Stops the audio-note recorder and clears the recording flag. If a file came back, it is sent as
 * an "audio/mp4" attachment through prepareEncryptedAttachment.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The recording flag is cleared even when stop returns null. The trailing lambda deletes the
 * recorded file, and prepareEncryptedAttachment decides when that happens.
 */
private suspend fun stopAndSendAudioNote(recordingAudioNote: NativeAudioNoteRecorder, context: Context, recordingAudio: MutableState<Boolean>, session: VoxeraApiGateway.Session, scope: CoroutineScope, sending: MutableState<Boolean>, apiGateway: VoxeraApiGateway, draft: MutableState<String>, locale: String, status: MutableState<String>) { val file = recordingAudioNote.stop(); recordingAudio.value = false; file?.let { recording -> val uri = context.mediaNoteUri(recording); prepareEncryptedAttachment(session, scope, sending, context, apiGateway, draft, locale, status, uri, "audio/mp4", recording.name) { recording.delete() } } }
