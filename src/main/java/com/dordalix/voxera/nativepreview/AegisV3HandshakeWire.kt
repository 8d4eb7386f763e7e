/*
 * Converts the three handshake messages (hello, challenge, confirm) to and from UTF-8 JSON bytes.
 * Each builder begins with start(), which writes the version, kind, domain and session id. It adds
 * length-checked base64 fields through enc() and finishes in serialize(), which enforces the size
 * cap. parse() checks in a fixed order: byte size, version and domain, session id, the exact key
 * set for the kind, and then each field.
 */
package com.dordalix.voxera.nativepreview

import java.util.Base64
import org.json.JSONObject

/**
 * Bounded JSON wire for `voxera/aegis/v3/handshake-wire/v1`. It rejects unknown
 * fields, unsupported kinds, downgrades, oversize packets, and malformed bytes
 * before any cryptographic use.
 */
object AegisV3HandshakeWire {
  private const val DOMAIN = "voxera/aegis/v3/handshake-wire/v1"
  /**
   * One cap covers both sending and parsing. A hello's 1184- and 1088-byte keys become 1580 and
   * 1452 base64 characters, which stays well under 8192.
   */
  private const val LIMIT = 8 * 1024
  private val base64Encoder = Base64.getEncoder()

  sealed interface Packet {
    val sessionId: String
    data class HelloPacket(val value: AegisV3HandshakeCrypto.Hello) : Packet {
      /**
       * A hello has no separate session field, so its id comes from the transcript.
       */
      override val sessionId: String = value.transcript.sessionId
    }
    data class ChallengePacket(
      override val sessionId: String,
      val value: AegisV3HandshakeCrypto.Challenge,
    ) : Packet
    data class ConfirmPacket(override val sessionId: String, val mac: ByteArray) : Packet
  }

  /**
   * Each binary field must have exactly its stated length, or enc() throws before any JSON is
   * written.
   */
  fun hello(value: AegisV3HandshakeCrypto.Hello): ByteArray {
    val t = value.transcript
    return serialize(start("hello", t.sessionId)
      .put("initiatorDevice", t.initiatorDevice).put("responderDevice", t.responderDevice)
      .put("serverOrigin", t.serverOrigin)
      .put("initiatorIdentity", enc(t.initiatorIdentityKey, 32))
      .put("responderIdentity", enc(t.responderIdentityKey, 32))
      .put("initiatorX25519", enc(t.initiatorX25519Key, 32))
      .put("responderX25519", enc(t.responderX25519Key, 32))
      .put("pqEncapsulationKey", enc(t.mlKem768EncapsulationKey, 1184))
      .put("pqCiphertext", enc(t.mlKem768Ciphertext, 1088))
      .put("classicalPreKeyId", t.classicalPreKeyId).put("pqPreKeyId", t.pqPreKeyId)
      .put("initiatorSignature", enc(value.signature, 64)))
  }

  fun challenge(sid: String, value: AegisV3HandshakeCrypto.Challenge): ByteArray =
    serialize(start("challenge", sid)
      .put("responderSignature", enc(value.signature, 64))
      .put("confirmation", enc(value.confirmation, 32)))

  fun confirmation(sid: String, mac: ByteArray): ByteArray =
    serialize(start("confirm", sid).put("confirmation", enc(mac, 32)))

  fun parse(data: ByteArray): Packet {
    // The size is checked on the raw bytes before JSON parsing, so an empty or oversize input is
    // rejected without being parsed.
    require(data.size in 1..LIMIT) { "v3_handshake_invalid_wire_size" }
    val json = JSONObject(String(data, Charsets.UTF_8))
    // optInt gives 0 when the version is missing or not a number, so a packet without a version is
    // also treated as a downgrade.
    if (json.optInt("protocolVersion") != 3 || json.optString("domain") != DOMAIN) {
      throw IllegalArgumentException("v3_handshake_downgrade_blocked")
    }
    val sessionId = requireSession(json.getString("sessionId"))
    val expected = when (json.getString("kind")) {
      "hello" -> setOf("protocolVersion", "kind", "domain", "sessionId", "initiatorDevice",
        "responderDevice", "serverOrigin", "initiatorIdentity", "responderIdentity",
        "initiatorX25519", "responderX25519", "pqEncapsulationKey", "pqCiphertext",
        "classicalPreKeyId", "pqPreKeyId", "initiatorSignature")
      "challenge" -> setOf("protocolVersion", "kind", "domain", "sessionId", "responderSignature",
        "confirmation")
      "confirm" -> setOf("protocolVersion", "kind", "domain", "sessionId", "confirmation")
      else -> throw IllegalArgumentException("v3_handshake_kind_unknown")
    }
    // The keys must match the set exactly, so a missing key or any extra key fails. For example, a
    // confirm packet that also carries "mac" is rejected.
    require(json.keys().asSequence().toSet() == expected) { "v3_handshake_invalid_schema" }
    // At this point the kind can only be one of the three accepted values, so else always means
    // confirm.
    return when (json.getString("kind")) {
      "hello" -> Packet.HelloPacket(AegisV3HandshakeCrypto.Hello(AegisV3HandshakeCrypto.Transcript(
        sessionId, json.nonEmpty("initiatorDevice", 128), json.nonEmpty("responderDevice", 128),
        json.exact("serverOrigin", "https://staging-api.example"),
        parseKey(json, "initiatorIdentity", 32), parseKey(json, "responderIdentity", 32),
        parseKey(json, "initiatorX25519", 32), parseKey(json, "responderX25519", 32),
        parseKey(json, "pqEncapsulationKey", 1184),
        parseKey(json, "pqCiphertext", 1088),
        json.getInt("classicalPreKeyId"), json.getInt("pqPreKeyId")), parseKey(json, "initiatorSignature", 64)))
      "challenge" -> Packet.ChallengePacket(sessionId, AegisV3HandshakeCrypto.Challenge(
        parseKey(json, "responderSignature", 64), parseKey(json, "confirmation", 32)))
      else -> Packet.ConfirmPacket(sessionId, parseKey(json, "confirmation", 32))
    }
  }

  /**
   * Outgoing session ids are checked as well, so a builder never emits an id that parse() would
   * reject.
   */
  private fun start(kind: String, sessionId: String): JSONObject = JSONObject()
    .put("protocolVersion", 3).put("kind", kind).put("domain", DOMAIN).put("sessionId", requireSession(sessionId))

  private fun enc(bytes: ByteArray, size: Int): String {
    require(bytes.size == size) { "v3_handshake_invalid_material" }
    return base64Encoder.encodeToString(bytes)
  }

  private fun serialize(value: JSONObject): ByteArray {
    val bytes = value.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size in 1..LIMIT) { "v3_handshake_oversize" }
    return bytes
  }

  private fun parseKey(json: JSONObject, name: String, size: Int): ByteArray =
    AegisV3Crypto.decodeCanonical(json.getString(name), size)

  /**
   * The pattern allows only the 36-character hyphenated hex form 8-4-4-4-12.
   */
  private fun requireSession(value: String): String {
    require(value.length in 1..128 &&
      value.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
      "v3_handshake_invalid_session"
    }
    return value
  }

  /**
   * Failure throws IllegalArgumentException with the default message, not a named error code.
   */
  private fun JSONObject.nonEmpty(name: String, max: Int): String {
    val value = getString(name)
    require(value.length in 1..max)
    return value
  }

  private fun JSONObject.exact(name: String, expected: String): String {
    val value = getString(name)
    require(value == expected)
    return value
  }
}
