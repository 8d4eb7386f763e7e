/*
 * Holds one assistant question, its answer and the mode used.
 */
package com.dordalix.voxera.nativepreview

internal data class NativeAssistantExchange(
    val question: String,
    val answer: String,
    val mode: NativeAssistantMode,
)
