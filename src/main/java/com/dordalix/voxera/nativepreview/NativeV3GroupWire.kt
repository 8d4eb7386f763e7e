/*
 * Converts group messages to and from a prefixed text form. encode checks every field, builds the
 * eight-key JSON object and Base64-encodes it. decode reverses those steps and applies the same
 * checks again. It also requires the sender to equal the authenticated user passed in. Failed
 * checks throw rather than return null. decode returns null only when the prefix is missing, so
 * callers can tell unrelated strings from malformed messages.
 */
package com.dordalix.voxera.nativepreview

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Wire format for group messages: the prefix followed by unpadded URL-safe
 * Base64 of a JSON object with exactly eight fields.
 */
object NativeV3GroupWire {
    private const val PREFIX = "VXG3:"

    fun encode(
        groupId: String,
        revision: Int,
        senderUserId: String,
        kind: String,
        content: String,
        messageId: String = UUID.randomUUID().toString(),
        sentAtMs: Long = System.currentTimeMillis(),
    ): String {
        // Accepts any 36 characters drawn from hex digits and hyphens; a standard UUID string
        // passes, but hyphen positions are not checked.
        require(groupId.matches(Regex("^[0-9a-fA-F-]{36}$")))
        require(senderUserId.matches(Regex("^[0-9a-fA-F-]{36}$")))
        require(messageId.matches(Regex("^[0-9a-fA-F-]{36}$")))
        require(revision > 0 && sentAtMs > 0)
        require(kind in setOf("text", "image", "video", "document", "voice"))
        val bytes = content.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters: 1000 three-byte characters make exactly
        // 3000 and pass; empty content fails.
        require(bytes.size in 1..3000)

        val json = JSONObject()
            .put("v", 1)
            .put("group", groupId)
            .put("revision", revision)
            .put("id", messageId)
            .put("sender", senderUserId)
            .put("sentAtMs", sentAtMs)
            .put("kind", kind)
            .put("content", content)
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray(Charsets.UTF_8))
    }

    fun decode(value: String, authenticatedSender: String): NativeV3GroupMessage? {
        if (!value.startsWith(PREFIX)) return null
        // Checked only after the prefix test, so a value without the prefix yields null even if
        // this id is invalid.
        require(authenticatedSender.matches(Regex("^[0-9a-fA-F-]{36}$")))
        // Throws IllegalArgumentException on characters outside the URL-safe alphabet.
        val raw = Base64.getUrlDecoder().decode(value.removePrefix(PREFIX))
        require(raw.size in 20..4096)
        // REPORT makes invalid UTF-8 throw CharacterCodingException instead of silently
        // substituting replacement characters.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val json = JSONObject(decoder.decode(ByteBuffer.wrap(raw)).toString())
        // Each getter below throws on a missing key, so this count of eight means the object holds
        // exactly the expected keys.
        require(json.length() == 8 && json.getInt("v") == 1)

        val message = NativeV3GroupMessage(
            groupId = json.getString("group"),
            revision = json.getInt("revision"),
            messageId = json.getString("id"),
            senderUserId = json.getString("sender"),
            sentAtMs = json.getLong("sentAtMs"),
            kind = json.getString("kind"),
            content = json.getString("content"),
        )
        // Binds the claimed sender to the authenticated one, so a message cannot name another user
        // as its author.
        require(
            message.groupId.matches(Regex("^[0-9a-fA-F-]{36}$")) &&
                message.revision > 0 &&
                message.messageId.matches(Regex("^[0-9a-fA-F-]{36}$")) &&
                message.senderUserId == authenticatedSender &&
                message.sentAtMs > 0 &&
                message.kind in setOf("text", "image", "video", "document", "voice") &&
                message.content.toByteArray(Charsets.UTF_8).size in 1..3000
        )
        return message
    }
}
