/*
 * Reads one restored archive for the session user and parses it into peers, wiping the raw bytes
 * even when parsing fails.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal fun readArchiveResult(
    context: Context,
    session: VoxeraApiGateway.Session,
    id: String
): Result<List<BackupArchivePeer>> = runCatching {
    val bytes = NativeRestoredConversationStore(context).read(session.userId, id)
    try {
        readArchive(bytes, session.userId)
    } finally {
        bytes.fill(0)
    }
}
