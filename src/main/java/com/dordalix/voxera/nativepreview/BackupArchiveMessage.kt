/*
 * One archived message: its body text, three flags and an optional time.
 */
package com.dordalix.voxera.nativepreview

internal data class BackupArchiveMessage(
    val own: Boolean,
    val body: String,
    val read: Boolean,
    val accepted: Boolean,
    val time: Long?,
)
