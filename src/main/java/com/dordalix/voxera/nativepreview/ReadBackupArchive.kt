/*
 * Reads, decrypts and parses a backup archive, and optionally imports it. Every error is returned
 * as a failed Result rather than thrown. Each plaintext buffer is zeroed once its step ends.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri

@Suppress("ReturnCount")
internal suspend fun readBackupArchive(
    context: Context,
    uri: Uri,
    secret: CharArray,
    session: VoxeraApiGateway.Session,
    shouldImport: Boolean
): Result<Pair<List<BackupArchivePeer>, String?>> {
    val bytes = runCatching { readLimited(context, uri) }
        .getOrElse { return Result.failure(it) }
    val raw = try {
        NativeConversationBackupCodec.decrypt(bytes, secret)
    } catch (failure: Throwable) {
        return Result.failure(failure)
    } finally {
        bytes.fill(0)
        secret.fill('\u0000')
    }
    return try {
        val peers = readArchive(raw, session.userId)
        val restored = if (shouldImport) {
            // Import only while the same user and device session is still active.
            require(
                NativeQaSession.value?.userId == session.userId &&
                    NativeQaSession.value?.deviceId == session.deviceId
            )
            NativeRestoredConversationStore(context).importVerified(
                session.userId,
                raw
            )
        } else {
            // A null peer id tells the caller the archive was only opened read-only.
            null
        }
        Result.success(peers to restored)
    } catch (failure: Throwable) {
        Result.failure(failure)
    } finally {
        // The decrypted archive is wiped after both parsing and any import, on success or failure.
        raw.fill(0)
    }
}
