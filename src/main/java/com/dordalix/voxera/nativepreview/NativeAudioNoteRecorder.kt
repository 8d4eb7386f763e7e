/*
 * Records one voice note from the microphone to an AAC file in MPEG-4, with the duration capped by
 * the media-note policy. The recorder field doubles as the recording flag. start sets it only once
 * recording has begun, and stop clears it first, so a second stop returns null.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.io.IOException

class NativeAudioNoteRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    val isRecording: Boolean get() = recorder != null

    @Throws(IOException::class)
    fun start(onMaximumReached: () -> Unit): File {
        check(recorder == null) { "audio_note_already_recording" }
        val file = context.createMediaNoteFile("audio", "m4a")
        val recorder: MediaRecorder =
            MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(NativeMediaNotePolicy.AUDIO_BIT_RATE)
        recorder.setAudioSamplingRate(NativeMediaNotePolicy.AUDIO_SAMPLE_RATE)
        recorder.setMaxDuration(NativeMediaNotePolicy.AUDIO_MAX_DURATION_MS)
        recorder.setOutputFile(file.absolutePath)
        // Only reports the cap, and the recorder stays held until stop is called.
        recorder.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                onMaximumReached()
            }
        }
        try {
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            recorder.reset()
            recorder.release()
            file.delete()
            throw e
        }
        output = file
        this.recorder = recorder
        return file
    }

    fun stop(): File? {
        val active = recorder ?: return null
        recorder = null
        val file = output
        output = null
        return try {
            active.stop()
            // A missing or zero-length file counts as no recording and yields null.
            file?.takeIf { it.isFile && it.length() > 0L }
        } catch (_: RuntimeException) {
            file?.delete()
            null
        } finally {
            active.reset()
            active.release()
        }
    }

    fun cancel() {
        // Discards the recording by deleting whatever file stop returns.
        stop()?.delete()
    }

}
