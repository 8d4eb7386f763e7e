/*
 * Reads and writes one encrypted JSON object per user and device pair. path() turns the pair into
 * a hashed file name under noBackupFilesDir, key() fetches or creates the AES key under alias, and
 * aad() binds each ciphertext to aadTag, user and device, so a file moved to another pair fails
 * authentication. save() encrypts with a fresh IV and writes through AtomicFile, and load() checks
 * size and version before decrypting. Neither method locks, so a read, change and save sequence
 * must be serialized by the caller.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * One JSON document per account and device, sealed with AES-GCM under an AndroidKeyStore key and
 * kept in no-backup storage: the layout of AegisV3HandshakeStore (version byte, 12-byte IV,
 * ciphertext with tag; the AAD binds the file to its user and device).
 */
internal class NativeSealedJsonFile(
    context: Context,
    private val alias: String,
    private val prefix: String,
    private val aadTag: String = alias,
    private val maxBytes: Int = 64 * 1024 * 1024,
    private val corrupt: String = "sealed_archive_corrupt",
) {
    private val app = context.applicationContext

    private fun path(user: String, device: Int): File {
        // The user must be 36 hex digits or dashes in either case, and the device must be 1..127;
        // anything else throws IllegalArgumentException before any file is touched. The raw string
        // is hashed, so upper- and lower-case forms of one user map to different files.
        require(Regex("^[0-9a-fA-F-]{36}$").matches(user) && device in 1..127)
        // The name is the prefix, an underscore, the 64 hex characters of the digest, and .sealed,
        // so the ids never appear in the file name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$user/$device".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(app.noBackupFilesDir, "${prefix}_$digest.sealed")
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An existing key under alias is reused. Otherwise a 256-bit GCM key is generated, and
        // because randomized encryption is required, the keystore chooses the IV on each
        // encryption.
        store.getKey(alias, null)?.let { return it as SecretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun aad(user: String, device: Int) = "$aadTag|$user|$device".toByteArray()

    fun exists(user: String, device: Int): Boolean {
        val file = path(user, device)
        // A leftover .bak file counts as existing, because AtomicFile.readFully restores the
        // backup before reading.
        return file.exists() || File(file.path + ".bak").exists()
    }

    /** The stored document, or an empty one when nothing was saved yet. */
    fun load(user: String, device: Int): JSONObject {
        if (!exists(user, device)) return JSONObject()
        val sealed = AtomicFile(path(user, device)).readFully()
        // 30 bytes is the smallest accepted size: 1 version byte, a 12-byte IV, a 16-byte tag and
        // at least one byte of ciphertext. Anything shorter, longer than maxBytes or not version 1
        // fails with the corrupt message.
        require(sealed.size in 30..maxBytes && sealed[0].toInt() == 1) { corrupt }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 1 to 12 are the IV, with a 128-bit tag. A wrong key, IV or AAD makes doFinal throw
        // rather than return altered data.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed.copyOfRange(1, 13)))
        cipher.updateAAD(aad(user, device))
        val clear = cipher.doFinal(sealed.copyOfRange(13, sealed.size))
        return try {
            JSONObject(String(clear))
        } finally {
            // The decrypted bytes are zeroed after parsing, whether or not parsing succeeds; the
            // returned JSONObject still holds the content.
            clear.fill(0)
        }
    }

    fun save(user: String, device: Int, document: JSONObject) {
        val text = document.toString().toByteArray()
        val sealed = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key())
            cipher.updateAAD(aad(user, device))
            // The file layout has room for exactly 12 IV bytes, so any other length is refused
            // before anything is written.
            require(cipher.iv.size == 12)
            byteArrayOf(1) + cipher.iv + cipher.doFinal(text)
        } finally {
            text.fill(0)
        }
        val atomic = AtomicFile(path(user, device))
        // On a write error, failWrite discards the new data and the previous file stays in place.
        // The sealed buffer is zeroed in every case.
        val output = atomic.startWrite()
        try {
            output.write(sealed)
            atomic.finishWrite(output)
        } catch (exception: Exception) {
            atomic.failWrite(output)
            throw exception
        } finally {
            sealed.fill(0)
        }
    }
}
