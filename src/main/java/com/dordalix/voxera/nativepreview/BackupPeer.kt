/*
 * Pairs a backup peer's user value with its label.
 */
package com.dordalix.voxera.nativepreview

internal data class BackupPeer(
    val user: String,
    val label: String,
)
