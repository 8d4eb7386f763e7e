package com.dordalix.voxera.nativepreview

/** Video notes may run up to 1.5 seconds past the capture limit and be at most 25 MiB. */
internal object NativeMediaNotePolicy {
    const val VIDEO_MAX_DURATION_SECONDS = 30
    const val AUDIO_BIT_RATE = 64_000
    const val AUDIO_SAMPLE_RATE = 44_100
    const val AUDIO_MAX_DURATION_MS = 300_000

    /**
     * Accepts 1..31_500 ms (the 30 s limit plus 1.5 s) and 1..26_214_400 bytes (25 MiB). Zero and
     * -1 fail.
     */
    fun acceptsVideo(durationMs: Long, sizeBytes: Long): Boolean =
        durationMs in 1..((VIDEO_MAX_DURATION_SECONDS * 1_000L) + 1_500L) &&
            sizeBytes in 1..26_214_400L
}
