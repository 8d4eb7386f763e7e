/*
 * Holds one call-log record: number, kind code, start time and duration.
 */
package com.dordalix.voxera.nativepreview

internal data class NativeCallEntry(
    val phone: String,
    val kind: Int,
    val dateMillis: Long,
    val durationSeconds: Long,
)
