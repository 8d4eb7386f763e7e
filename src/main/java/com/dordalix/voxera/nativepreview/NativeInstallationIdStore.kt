/*
 * Creates one random UUID per install, seals it with AES-GCM under an Android Keystore key and
 * keeps it in a no-backup AtomicFile; later calls decrypt that file instead, with the package name
 * as associated data.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class NativeInstallationIdStore(context: Context) {

    private val app = context.applicationContext
    private val file = File(app.noBackupFilesDir, "voxera_native_installation_v1.sealed")
    private val alias = "voxera.native.installation.key.v1"
    private val aad = "voxera/native/installation/v1|${app.packageName}".toByteArray(Charsets.UTF_8)

    @Synchronized
    fun loadOrCreate(): String {
        val backup = File(file.path + ".bak")
        val staged = File(file.path + ".new")
        // Any AtomicFile sibling means a value already exists, so it is read back and never
        // replaced.
        if (file.exists() || backup.exists() || staged.exists()) return open(AtomicFile(file).readFully())
        val legacySession = File(app.noBackupFilesDir, "voxera_native_session_v1.sealed")
        // Throws IllegalStateException rather than minting a new ID while an earlier session file
        // or its backup remains.
        check(!legacySession.exists() && !File(legacySession.path + ".bak").exists()) {
            "v3_previous_session_requires_migration"
        }
        val value = UUID.randomUUID().toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
            updateAAD(aad)
        }
        // open takes bytes 1 through 12 as the IV, so it must be exactly 12 bytes.
        check(cipher.iv.size == 12)
        val plain = value.toByteArray(Charsets.UTF_8)
        // Sealed layout: version byte, 12-byte IV, ciphertext with tag.
        val sealed = try {
            byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
        } finally {
            plain.fill(0)
        }
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        try {
            out.write(sealed)
            atomic.finishWrite(out)
        } catch (error: Exception) {
            // Discards the staged write so the earlier file state stays, then rethrows.
            atomic.failWrite(out)
            throw error
        } finally {
            sealed.fill(0)
        }
        return value
    }

    private fun open(sealed: ByteArray): String {
        // The minimum of 30 is 1 version byte, 12 IV bytes, 16 tag bytes and one ciphertext byte;
        // a 36-character UUID seals to 65.
        require(sealed.size in 30..256 && sealed[0] == 1.toByte()) { "v3_installation_corrupt" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed.copyOfRange(1, 13)))
            updateAAD(aad)
        }
        // Throws if the tag, associated data or key does not match.
        val value = cipher.doFinal(sealed.copyOfRange(13, sealed.size))
        // The text must round-trip through UUID.fromString unchanged, so only canonical lowercase
        // UUID text passes.
        return try {
            String(value, Charsets.UTF_8)
        } finally {
            value.fill(0)
            sealed.fill(0)
        }.also { require(UUID.fromString(it).toString() == it) { "v3_installation_invalid" } }
    }

    private fun key(): SecretKey {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keystore.getKey(alias, null)
        if (existing != null) {
            // A non-secret entry under the alias throws rather than being replaced.
            return existing as? SecretKey ?: throw IllegalStateException("v3_installation_keystore_invalid")
        }
        // Randomized encryption makes the cipher pick its own IV on each encrypt.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
            }
            .generateKey()
    }
}
