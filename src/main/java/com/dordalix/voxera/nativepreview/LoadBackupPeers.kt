/*
 * Builds the peers a backup can include: each distinct user with a confirmed handshake for this
 * session, sorted by id, with a readable label.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal fun loadBackupPeers(context: Context, session: VoxeraApiGateway.Session, locale: String): Result<List<BackupPeer>> =
    runCatching {
        val store = AegisV3HandshakeStore.shared(context)
        val phoneIndex = NativeConversationPhoneIndex(context)
        val photoLookup = NativeContactPhotoLookup(context)
        // Grouping by user merges several confirmed entries for one user into a single peer.
        store.confirmedPeers(session.userId, session.deviceId)
            .groupBy { it.userId }
            .keys
            .sorted()
            .map { userId ->
                val phone = phoneIndex.phone(session.userId, userId)
                // The contact name is looked up only when a phone number is known.
                val displayName = phone?.let { photoLookup.find(it)?.displayName }
                BackupPeer(
                    user = userId,
                    // Contact name, else the known phone number, else a generic label with the id prefix
                    label = displayName ?: phone ?: "${backupText(locale, "contact")} ${userId.take(8)}"
                )
            }
    }
