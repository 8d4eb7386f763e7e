/*
 * Encrypts attachment bytes with AES-256-GCM under a new key and nonce, packs that key material
 * and metadata into a prefixed Base64url JSON descriptor string, and reverses both steps. The
 * expected order is encrypt, then descriptor with the same clear size, then parse on the receiving
 * side, then decrypt with the parsed descriptor. A failed require check throws
 * IllegalArgumentException.
 */
package com.dordalix.voxera.nativepreview

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object NativeV3AttachmentCodec {
  const val MAX_CLEAR_BYTES = 25 * 1024 * 1024
  private const val PREFIX = "VXA3:"
  private const val AAD_VALUE = "voxera/aegis/v3/attachment/v1"
  private val b64 = Base64.getUrlEncoder().withoutPadding()
  private val b64d = Base64.getUrlDecoder()

  fun encrypt(clear: ByteArray): NativeV3EncryptedAttachment {
    require(clear.size in 1..MAX_CLEAR_BYTES)
    // Each call draws a new 32-byte key and 12-byte nonce; decrypt can recover them only from the
    // descriptor.
    val key = ByteArray(32).also(SecureRandom()::nextBytes)
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    // Decrypt must feed the same fixed associated data, or the tag check in doFinal fails.
    cipher.updateAAD(AAD_VALUE.toByteArray(StandardCharsets.UTF_8))
    val ciphertext = cipher.doFinal(clear)
    // The digest covers the ciphertext including its tag, so decrypt can reject mismatched bytes
    // before decrypting.
    val digest = MessageDigest.getInstance("SHA-256").digest(ciphertext)
    return NativeV3EncryptedAttachment(ciphertext, key, nonce, digest)
  }

  fun decrypt(
      encrypted: ByteArray,
      descriptor: NativeV3AttachmentDescriptor
  ): ByteArray {
    // GCM appends a 16-byte tag, so 1000 clear bytes give 1016 encrypted bytes;
    // MessageDigest.isEqual compares digests without stopping at the first differing byte.
    require(
        encrypted.size == descriptor.clearSize + 16 &&
            MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(encrypted),
                descriptor.digest
            )
    )
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(descriptor.key, "AES"),
        GCMParameterSpec(128, descriptor.nonce)
    )
    cipher.updateAAD(AAD_VALUE.toByteArray(StandardCharsets.UTF_8))
    return cipher.doFinal(encrypted).also {
      require(it.size == descriptor.clearSize)
    }
  }

  fun descriptor(
      id: String,
      encrypted: NativeV3EncryptedAttachment,
      mime: String,
      name: String,
      clearSize: Int
  ): String {
    // The id must be 36 hex digits or hyphens, the length of a UUID string; hyphen positions are
    // not checked.
    require(id.matches(Regex("^[0-9a-fA-F-]{36}$")) && clearSize in 1..MAX_CLEAR_BYTES)
    val safeMime = mime.lowercase().take(100)
    require(safeMime.matches(Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")))
    // Control characters become underscores, and a blank result becomes "archivo", so parse's
    // 1..120 length rule holds.
    val safeName =
        name.replace(Regex("[\\r\\n\\u0000-\\u001f]"), "_").take(120).ifBlank { "archivo" }
    val json =
        JSONObject()
            .put("v", 1)
            .put("id", id)
            .put("alg", "A256GCM")
            .put("key", b64.encodeToString(encrypted.key))
            .put("nonce", b64.encodeToString(encrypted.nonce))
            .put("sha256", b64.encodeToString(encrypted.digest))
            .put("mime", safeMime)
            .put("name", safeName)
            .put("size", clearSize)
            .toString()
    return PREFIX + b64.encodeToString(json.toByteArray(StandardCharsets.UTF_8))
  }

  fun parse(value: String): NativeV3AttachmentDescriptor? {
    if (!value.startsWith(PREFIX)) return null
    // Only a missing prefix yields null; bad Base64, JSON or field values throw instead.
    val raw = b64d.decode(value.removePrefix(PREFIX))
    require(raw.size in 40..2048)
    val root = JSONObject(String(raw, StandardCharsets.UTF_8))
    // Exactly nine keys, the nine that descriptor writes, so extra or missing fields are rejected.
    require(
        root.length() == 9 &&
            root.getInt("v") == 1 &&
            root.getString("alg") == "A256GCM"
    )
    val descriptor =
        NativeV3AttachmentDescriptor(
            id = root.getString("id"),
            key = b64d.decode(root.getString("key")),
            nonce = b64d.decode(root.getString("nonce")),
            digest = b64d.decode(root.getString("sha256")),
            mime = root.getString("mime"),
            name = root.getString("name"),
            clearSize = root.getInt("size")
        )
    // Unlike descriptor, parse does not lowercase mime, so an uppercase type fails here.
    require(
        descriptor.id.matches(Regex("^[0-9a-fA-F-]{36}$")) &&
            descriptor.key.size == 32 &&
            descriptor.nonce.size == 12 &&
            descriptor.digest.size == 32 &&
            descriptor.mime.matches(Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")) &&
            descriptor.name.length in 1..120 &&
            descriptor.clearSize in 1..MAX_CLEAR_BYTES
    )
    return descriptor
  }
}
