/*
 * Builds the inbox conversation list from the handshake store. Confirmed peers are grouped by
 * user, and each peer's received and sent history is decoded into projection records.
 * NativeChatProjection turns those records into chat messages. Contact lookups by phone fill in
 * the name and avatar, and the per-peer items are sorted newest first, with ties broken by display
 * name. All the work runs inside runCatching, so any thrown exception yields a failed Result
 * instead of a partial list.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal fun loadConversationItems(
    context: Context,
    session: VoxeraApiGateway.Session,
    locale: String,
): Result<List<ConversationItem>> {
    return runCatching {
        val store = AegisV3HandshakeStore.shared(context)
        val index = NativeConversationPhoneIndex(context)
        val contacts = NativeContactPhotoLookup(context)
        // Grouping by userId gives one conversation per peer even when several of its devices are
        // confirmed.
        store.conversationPeers(session.userId, session.deviceId)
            .groupBy(AegisV3HandshakeStore.ConfirmedPeer::userId)
            .map { (peerId, identities) ->
                val records = buildList {
                    // Received history is read once per peer device, while the sent history below
                    // is read once per peer.
                    identities.forEach { identity ->
                        store.readConversationHistoryForPeer(
                            session.userId,
                            session.deviceId,
                            peerId,
                            identity.deviceId,
                        ).forEach { plaintext ->
                            try {
                                // Incoming records are always accepted. Their timestamp falls back
                                // from receivedAtMs to the queueId parsed as a number, then to 0;
                                // for example, queueId "1700" with no receive time gives 1700.
                                add(
                                    NativeChatProjection.Record(
                                        storageId = plaintext.queueId,
                                        wire = decodeSealedInboxUtf8(plaintext.plaintext),
                                        outgoing = false,
                                        storedAtMs = plaintext.receivedAtMs
                                            ?: plaintext.queueId.toLongOrNull()
                                            ?: 0L,
                                        read = plaintext.isRead,
                                        accepted = true,
                                    ),
                                )
                            } finally {
                                // Wipe the decrypted bytes once they have been decoded.
                                plaintext.plaintext.fill(0)
                            }
                        }
                    }
                    store.readSentHistoryForPeer(session.userId, session.deviceId, peerId).forEach { sent ->
                        try {
                            // Sent records count as read, so they never add to the unread total.
                            add(
                                NativeChatProjection.Record(
                                    storageId = sent.clientId,
                                    wire = decodeSealedInboxUtf8(sent.plaintext),
                                    outgoing = true,
                                    storedAtMs = sent.createdAtMs,
                                    read = true,
                                    accepted = sent.serverAccepted,
                                ),
                            )
                        } finally {
                            // The finally block clears the bytes even when decoding throws.
                            sent.plaintext.fill(0)
                        }
                    }
                }
                // Ids prefixed "legacy:" are marked non-structured.
                val conversationMessages = NativeChatProjection.build(records).map { message ->
                    PendingChatMessage(
                        id = message.id,
                        text = message.text,
                        read = message.read,
                        receivedAtMs = message.storedAtMs,
                        outgoing = message.outgoing,
                        serverAccepted = message.accepted,
                        replyTo = message.replyTo,
                        reactions = message.reactions,
                        deleted = message.deleted,
                        editable = message.editable,
                        structured = !message.id.startsWith("legacy:"),
                    )
                }
                // The phone comes from the conversation index; without one, the contact lookup is
                // skipped and match stays null.
                val phone = index.phone(session.userId, peerId)
                val match = phone?.let(contacts::find)
                // The name falls back from the contact name to the phone, then to the localized
                // contact label plus the first eight characters of peerId. The preview is the last
                // message passed through displayMessage, with newlines flattened and cut to 80
                // characters. unreadQueueIds drops repeated storage ids, so its size can be below
                // unread.
                ConversationItem(
                    userId = peerId,
                    displayName = match?.displayName ?: phone ?: "${NativeSealedInboxText.text(locale, "contact")} ${peerId.take(8)}",
                    phone = phone,
                    avatar = match?.avatar,
                    unread = records.count { !it.outgoing && !it.read },
                    preview = conversationMessages.lastOrNull()?.text
                        ?.let { message -> displayMessage(locale, message) }
                        ?.replace('\n', ' ')
                        ?.take(80)
                        ?: NativeSealedInboxText.text(locale, "no_new"),
                    lastQueue = records.maxOfOrNull(NativeChatProjection.Record::storedAtMs) ?: 0L,
                    messages = conversationMessages,
                    unreadQueueIds = records
                        .filter { !it.outgoing && !it.read }
                        .map(NativeChatProjection.Record::storageId)
                        .distinct(),
                )
            }
            .sortedWith(
                compareByDescending<ConversationItem> { it.lastQueue }
                    .thenBy { it.displayName },
            )
    }
}
