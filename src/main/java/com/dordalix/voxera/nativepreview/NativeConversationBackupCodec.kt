package com.dordalix.voxera.nativepreview

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The ".vxb" backup file: AES-256-GCM under a key derived from the backup's own password with
 * PBKDF2-HMAC-SHA256. It holds no Aegis V3 key.
 *
 * Layout: "VXB1" (4 bytes), iteration count (4 bytes, big-endian), 16-byte salt, 12-byte IV, then
 * the ciphertext with its 16-byte tag. The 36-byte header is the GCM additional data, so a changed
 * header fails the tag check like a wrong password does.
 */
object NativeConversationBackupCodec {
    private val MAGIC = "VXB1".toByteArray(Charsets.US_ASCII)
    private const val ITERATIONS = 600_000
    private const val HEADER = 4 + 4 + 16 + 12

    fun encrypt(clear: ByteArray, password: CharArray): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val header = ByteBuffer.allocate(HEADER).put(MAGIC).putInt(ITERATIONS).put(salt).put(iv).array()
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS, iv)
        cipher.updateAAD(header)
        return header + cipher.doFinal(clear)
    }

    /** Throws on a wrong password, another format or a damaged file (the GCM tag does not verify). */
    fun decrypt(file: ByteArray, password: CharArray): ByteArray {
        require(file.size > HEADER + 16 && file.copyOfRange(0, 4).contentEquals(MAGIC)) { "vxb_not_a_backup" }
        val iterations = ByteBuffer.wrap(file, 4, 4).int
        // The count comes from the file, so it is bounded before any work is done with it.
        require(iterations in 100_000..10_000_000) { "vxb_not_a_backup" }
        val cipher = cipher(Cipher.DECRYPT_MODE, password, file.copyOfRange(8, 24), iterations, file.copyOfRange(24, HEADER))
        cipher.updateAAD(file, 0, HEADER)
        return cipher.doFinal(file, HEADER, file.size - HEADER)
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iterations: Int, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val derived = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(derived, "AES"), GCMParameterSpec(128, iv)) }
        } finally {
            derived.fill(0)
        }
    }
}
