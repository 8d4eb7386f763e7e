package com.dordalix.voxera.nativepreview

import android.content.Context
import android.media.AudioManager

/**
 * Puts the device audio in voice-communication mode with the loudspeaker on, as the call page
 * plays the peer through a WebView on a full-screen call. The call screen runs it each poll, so
 * it only writes what differs.
 */
internal fun prepareCallAudio(app: Context) {
    val audio = app.getSystemService(AudioManager::class.java) ?: return
    if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
    @Suppress("DEPRECATION")
    if (!audio.isSpeakerphoneOn) audio.isSpeakerphoneOn = true
}
