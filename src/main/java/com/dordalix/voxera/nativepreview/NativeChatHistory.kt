package com.dordalix.voxera.nativepreview

import android.content.Context
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/** Strict UTF-8: malformed bytes throw instead of turning into replacement characters. */
fun decodeSealedInboxUtf8(bytes: ByteArray): String =
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()

/** The list preview of a message: call signals and attachment descriptors get their label, text stays text. */
fun displayMessage(locale: String, text: String): String {
    NativeCallWire.parse(text)?.let { packet ->
        return NativeCallText.text(
            locale,
            when (packet.kind) {
                "offer" -> if (packet.media == "video") "incoming_video" else "incoming_audio"
                "answer" -> "connected"
                else -> "ended"
            },
        )
    }
    val attachment = runCatching { NativeV3AttachmentCodec.parse(text) }.getOrNull() ?: return text
    return when {
        attachment.mime.startsWith("audio/") -> NativeV3InboxText.text(locale, "voice_note")
        attachment.mime.startsWith("video/") -> NativeV3InboxText.text(locale, "video_note")
        attachment.mime.startsWith("image/") -> NativeV3InboxText.text(locale, "image_attachment")
        else -> NativeV3InboxText.format(locale, "encrypted_attachment", "name" to attachment.name, "mime" to attachment.mime)
    }
}

/**
 * The conversation with one peer account as bubbles, oldest first: received and sent history of
 * the confirmed sessions, with edits, deletions and reactions applied (NativeChatProjection).
 */
internal suspend fun readNativeChatHistory(
    context: Context,
    session: VoxeraApiGateway.Session,
    peer: ChatRecipient,
): List<NativeChatBubble> =
    loadConversationItems(context, session, "en").getOrThrow()
        .firstOrNull { it.userId == peer.user }
        ?.messages.orEmpty()
        .map(::nativeChatBubble)

/** A projected message as the bubble that shows it. */
internal fun nativeChatBubble(message: PendingChatMessage): NativeChatBubble =
    NativeChatBubble(message.id, message.text, message.outgoing, message.receivedAtMs ?: 0L, message.serverAccepted)
