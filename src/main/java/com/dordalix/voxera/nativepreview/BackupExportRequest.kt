/*
 * Bundles an export's owner, device, id set, scope and pass characters.
 */
package com.dordalix.voxera.nativepreview

internal data class BackupExportRequest(
    val owner: String,
    val device: Int,
    val ids: Set<String>,
    val scope: String,
    val pass: CharArray,
)
