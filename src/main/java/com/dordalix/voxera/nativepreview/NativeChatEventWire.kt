/*
 * Turns chat events into a pipe-delimited string and parses such strings back. create builds an
 * event with a random UUID and the current time. encode checks the event against per-kind rules
 * before writing it. decode sorts input into three results: plain legacy text, a structured event,
 * or invalid. A structured result is returned only when re-encoding it reproduces the input
 * exactly, so decode relies on every rule that encode enforces.
 */
package com.dordalix.voxera.nativepreview

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID

object NativeChatEventWire {
    private const val PREFIX = "VXCHAT1|"
    /**
     * A limit on the UTF-8 byte length of the body, not on its character count.
     */
    private const val MAX_TEXT = 2_200
    private val uuid =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    enum class Kind { TEXT, REPLY, EDIT, DELETE, REACTION }

    data class Event(
        val kind: Kind,
        val id: String,
        val target: String?,
        val createdAtMs: Long,
        val body: String,
    )

    sealed class Decoded {
        data class Legacy(val text: String) : Decoded()
        data class Structured(val event: Event) : Decoded()
        object Invalid : Decoded()
    }

    fun create(
        kind: Kind,
        body: String = "",
        target: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): Event = Event(kind, UUID.randomUUID().toString(), target, nowMs, body)

    // Wire format: VXCHAT1|KIND|id|target-or-"-"|createdAtMs|base64url(body)
    fun encode(event: Event): String {
        // The id must match the UUID pattern and the timestamp must be positive; decode applies
        // the same two checks.
        require(uuid.matches(event.id) && event.createdAtMs > 0L)
        require(event.body.toByteArray().size <= MAX_TEXT)
        // TEXT must have no target. REPLY, EDIT, DELETE and REACTION must name one. A DELETE body
        // must be empty, and a REACTION body must be one of a fixed set of strings or empty.
        when (event.kind) {
            Kind.TEXT -> require(event.target == null && event.body.isNotBlank())
            Kind.REPLY -> require(event.target != null && event.body.isNotBlank())
            Kind.EDIT -> require(event.target != null && event.body.isNotBlank())
            Kind.DELETE -> require(event.target != null && event.body.isEmpty())
            Kind.REACTION -> require(event.target != null && event.body in setOf(
                "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f", ""))
        }
        require(event.target == null || uuid.matches(event.target) && event.target != event.id)
        val body = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(event.body.toByteArray(StandardCharsets.UTF_8))
        val raw = listOf(
            "VXCHAT1", event.kind.name, event.id, event.target ?: "-",
            event.createdAtMs.toString(), body,
        ).joinToString("|")
        // The whole encoded line must fit in 4,096 bytes; decode rejects longer input by character
        // count before parsing.
        require(raw.toByteArray().size <= 4_096)
        return raw
    }

    fun decode(raw: String): Decoded {
        // Text without the tag passes through unchanged, but "VXCHAT1" without the pipe is treated
        // as invalid.
        if (!raw.startsWith("VXCHAT1")) return Decoded.Legacy(raw)
        if (!raw.startsWith(PREFIX) || raw.length > 4_096) return Decoded.Invalid
        return try {
            // A limit of 7 keeps any extra field as a seventh part, so the size check catches it.
            // The base64url alphabet has no pipe character.
            val parts = raw.split('|', limit = 7)
            if (parts.size != 6) return Decoded.Invalid
            val kind = Kind.valueOf(parts[1])
            val target = parts[3].takeUnless { it == "-" }
            val time = parts[4].toLong()
            if (time <= 0L || !uuid.matches(parts[2])) return Decoded.Invalid
            if (target != null && (!uuid.matches(target) || target == parts[2])) return Decoded.Invalid
            // Padding is accepted here, but encode drops it. For example, "aGk=" decodes to "hi",
            // re-encodes as "aGk", and is rejected.
            val bytes = Base64.getUrlDecoder().decode(parts[5])
            if (bytes.size > MAX_TEXT) return Decoded.Invalid
            val text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            val event = Event(kind, parts[2], target, time, text)
            // Only accept input that re-encodes to exactly the same string.
            if (encode(event) != raw) Decoded.Invalid else Decoded.Structured(event)
        } catch (_: Exception) {
            // Catches an unknown kind, a bad number or base64 value, malformed UTF-8, and any
            // require failure thrown by encode.
            Decoded.Invalid
        }
    }
}
