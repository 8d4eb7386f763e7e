package com.dordalix.voxera.nativepreview

import android.content.Context

/**
 * Builds one conversation per peer user, newest activity first with ties ordered by title; any
 * exception here becomes a failed Result.
 */
internal fun loadConversationItems(
    context: Context,
    session: VoxeraApiGateway.Session,
    locale: String,
): Result<List<ConversationItem>> {
    return runCatching {
        val store = AegisV3HandshakeStore.shared(context)
        val index = NativeConversationPhoneIndex(context)
        val contacts = NativeContactPhotoLookup(context)
        // Grouping by userId folds all confirmed devices of one peer into a single conversation.
        store.conversationPeers(session.userId, session.deviceId)
            .groupBy(AegisV3HandshakeStore.ConfirmedPeer::userId)
            .map { (peerId, identities) ->
                val records = buildList {
                    // Received history is read per peer device, while sent history is read once
                    // per peer user.
                    identities.forEach { identity ->
                        store.readConversationHistoryForPeer(
                            session.userId,
                            session.deviceId,
                            peerId,
                            identity.deviceId,
                        ).forEach { plaintext ->
                            try {
                                // Without receivedAtMs, a numeric queue id serves as the
                                // timestamp; otherwise 0 sorts the record as oldest.
                                add(
                                    NativeChatProjection.Record(
                                        id = plaintext.queueId,
                                        body = decodeSealedInboxUtf8(plaintext.plaintext),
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
                            add(
                                NativeChatProjection.Record(
                                    id = sent.clientId,
                                    body = decodeSealedInboxUtf8(sent.plaintext),
                                    outgoing = true,
                                    storedAtMs = sent.createdAtMs,
                                    read = true,
                                    accepted = sent.serverAccepted,
                                ),
                            )
                        } finally {
                            // The finally block wipes sent plaintext even when decoding throws.
                            sent.plaintext.fill(0)
                        }
                    }
                }
                // Ids prefixed "legacy:" are marked non-durable.
                val conversationMessages = NativeChatProjection.build(records).map { message ->
                    PendingChatMessage(
                        id = message.id,
                        text = message.text,
                        read = message.read,
                        storedAtMs = message.storedAtMs,
                        outgoing = message.outgoing,
                        accepted = message.accepted,
                        replyTo = message.replyTo,
                        reactions = message.reactions,
                        deleted = message.deleted,
                        editable = message.editable,
                        durable = !message.id.startsWith("legacy:"),
                    )
                }
                // The title falls back from contact name to phone number to a localized label plus
                // the first 8 characters of the peer id.
                val phone = index.phone(session.userId, peerId)
                val match = phone?.let(contacts::find)
                // Unread counts and queue ids come from raw records, not projected messages;
                // distinct drops repeated queue ids. The preview is flattened to one line and cut
                // to 80 characters.
                ConversationItem(
                    id = peerId,
                    title = match?.displayName ?: phone ?: "${localizedText(locale, "contact")} ${peerId.take(8)}",
                    phone = phone,
                    avatar = match?.avatar,
                    unreadCount = records.count { !it.outgoing && !it.read },
                    latestText = conversationMessages.lastOrNull()?.text
                        ?.let { message -> displayMessage(locale, message) }
                        ?.replace('\n', ' ')
                        ?.take(80)
                        ?: localizedText(locale, "no_new"),
                    latestMessageAtMs = records.maxOfOrNull(NativeChatProjection.Record::storedAtMs) ?: 0L,
                    messages = conversationMessages,
                    remoteUnreadQueueIds = records
                        .filter { !it.outgoing && !it.read }
                        .map(NativeChatProjection.Record::id)
                        .distinct(),
                )
            }
            .sortedWith(
                compareByDescending<ConversationItem> { it.latestMessageAtMs }
                    .thenBy { it.title },
            )
    }
}
