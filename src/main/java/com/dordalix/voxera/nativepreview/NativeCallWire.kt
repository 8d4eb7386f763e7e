/*
 * Turns call signalling packets (offer, answer or end, with optional SDP) into a short text token
 * and back. encode checks the packet, writes it as versioned JSON, deflates it, Base64url-encodes
 * it without padding and adds a fixed prefix. parse undoes these steps, checking sizes at each
 * stage, and returns null on any failure. Both directions share validate, so they accept the same
 * packets.
 */
package com.dordalix.voxera.nativepreview

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import org.json.JSONObject

object NativeCallWire {
    private const val PREFIX = "VXC1:"
    /**
     * Accepts any 36 characters made of hex digits and hyphens, such as a randomUUID string.
     */
    private val idPattern = Regex("^[0-9a-fA-F-]{36}$")

    /**
     * Any media value other than audio or video throws IllegalArgumentException.
     */
    fun newLaunch(media: String): NativeCallLaunch {
        require(media in setOf("audio", "video"))
        return NativeCallLaunch(UUID.randomUUID().toString(), media)
    }

    fun encode(packet: NativeCallPacket): String {
        validate(packet)
        val object_ = JSONObject().put("v", 1).put("id", packet.id)
            .put("kind", packet.kind).put("media", packet.media).put("at", packet.at)
        // An end packet leaves out the sdp key, so it yields the five-key set that parse accepts.
        if (packet.sdp != null) object_.put("sdp", packet.sdp)
        val packed = ByteArrayOutputStream().use { output ->
            DeflaterOutputStream(output).use { deflater ->
                deflater.write(object_.toString().toByteArray(Charsets.UTF_8))
            }
            output.toByteArray()
        }
        val encoded = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed)
        // The size limit is checked on the final token, prefix included, and an oversized token
        // throws.
        require(encoded.toByteArray(Charsets.UTF_8).size <= 4096) { "call_signal_too_large" }
        return encoded
    }

    fun parse(value: String): NativeCallPacket? {
        // Cheap length and prefix checks come before any decoding; bad Base64 also becomes null.
        if (!value.startsWith(PREFIX) || value.length !in 13..4096) return null
        val packed = runCatching { Base64.getUrlDecoder().decode(value.removePrefix(PREFIX)) }
            .getOrNull() ?: return null
        if (packed.size !in 8..4096) return null
        val inflated = runCatching {
            InflaterInputStream(packed.inputStream()).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each chunk of up to 1024 bytes, so a small input that inflates
                    // far beyond 64 KiB is stopped early and returns null.
                    require(output.size() <= 65_536) { "call_signal_expanded_too_large" }
                }
                output.toString(Charsets.UTF_8.name())
            }
        }.getOrNull() ?: return null
        return runCatching {
            val object_ = JSONObject(inflated)
            val keys = object_.keys().asSequence().toSet()
            // The key set must match exactly, so any extra or missing key rejects the packet.
            require(keys == setOf("v", "id", "kind", "media", "at") ||
                keys == setOf("v", "id", "kind", "media", "at", "sdp")
            )
            require(object_.getInt("v") == 1)
            NativeCallPacket(
                id = object_.getString("id"),
                kind = object_.getString("kind"),
                media = object_.getString("media"),
                sdp = if (object_.has("sdp")) object_.optString("sdp") else null,
                at = object_.getLong("at"),
            ).also(::validate)
        }.getOrNull()
    }

    private fun validate(packet: NativeCallPacket) {
        require(packet.id.matches(idPattern))
        require(packet.kind in setOf("offer", "answer", "end"))
        require(packet.media in setOf("audio", "video"))
        require(packet.at > 0L)
        // For example, an answer with the SDP "v=0" is rejected because it is shorter than 20
        // characters.
        if (packet.kind == "end") {
            require(packet.sdp == null)
        } else {
            val sdp = packet.sdp
            require(sdp != null && sdp.length in 20..60_000 && sdp.startsWith("v=0"))
        }
    }
}
