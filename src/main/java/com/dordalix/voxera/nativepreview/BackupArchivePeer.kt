/*
 * Pairs a peer's user and name with its archived messages.
 */
package com.dordalix.voxera.nativepreview

internal data class BackupArchivePeer(
    val user: String,
    val name: String,
    val messages: List<BackupArchiveMessage>,
)
