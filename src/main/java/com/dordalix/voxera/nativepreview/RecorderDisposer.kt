/*
 * Cleanup returned from a DisposableEffect. On disposal it cancels the audio recorder and deletes
 * the pending video file, if one is set.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

internal class RecorderDisposer(
    private val audioRecorder: NativeAudioNoteRecorder,
    private val pendingVideoFile: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        audioRecorder.cancel()
        pendingVideoFile.value?.delete()
    }
}
