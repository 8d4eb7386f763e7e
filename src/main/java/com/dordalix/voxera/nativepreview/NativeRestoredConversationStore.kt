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

/**
 * Conversation histories restored from a backup, one archive per file, sealed with an AES-GCM key
 * held in AndroidKeyStore. Each account has its own folder in noBackupFilesDir; the AAD binds a
 * file to its account and id.
 */
class NativeRestoredConversationStore(context: Context) {
    private val app = context.applicationContext
    private val alias = "voxera.native.restored.conversations.v1"

    private fun folder(user: String): File {
        require(Regex("^[0-9a-fA-F-]{36}$").matches(user))
        return File(app.noBackupFilesDir, "voxera_restored_${sha256("restored/$user".toByteArray(Charsets.UTF_8))}")
    }

    private fun file(user: String, id: String): File {
        require(Regex("^[0-9a-f]{64}$").matches(id))
        return File(folder(user), "$id.sealed")
    }

    private fun aad(user: String, id: String) = "voxera/restored/v1|${app.packageName}|$user|$id".toByteArray(Charsets.UTF_8)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.getKey(alias, null)?.let { return it as SecretKey }
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        key.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setRandomizedEncryptionRequired(true).build())
        return key.generateKey()
    }

    /** Ids of this account's restored histories, sorted. */
    fun listIds(user: String): List<String> = synchronized(lock) {
        val names = folder(user).list() ?: return emptyList()
        names.filter { it.endsWith(".sealed") }.map { it.removeSuffix(".sealed") }
            .filter { Regex("^[0-9a-f]{64}$").matches(it) }.sorted()
    }

    /** The archive JSON as it was imported; the caller zeroes it. */
    fun read(user: String, id: String): ByteArray = synchronized(lock) {
        val sealed = AtomicFile(file(user, id)).readFully()
        try {
            // Sealed layout: version byte (1), 12-byte GCM IV, ciphertext with tag.
            require(sealed.size >= 30 && sealed[0].toInt() == 1)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed.copyOfRange(1, 13)))
            cipher.updateAAD(aad(user, id))
            cipher.doFinal(sealed, 13, sealed.size - 13)
        } finally { sealed.fill(0) }
    }

    /**
     * Stores an archive the caller has already decrypted and checked for this account. The id is
     * derived from the account and the archive, so importing the same backup again keeps one copy.
     */
    fun importVerified(user: String, plainArchive: ByteArray): String = synchronized(lock) {
        val id = sha256("$user|".toByteArray(Charsets.UTF_8), plainArchive)
        val target = file(user, id)
        target.parentFile?.mkdirs()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad(user, id))
        val sealed = byteArrayOf(1) + cipher.iv + cipher.doFinal(plainArchive)
        val atom = AtomicFile(target)
        val output = atom.startWrite()
        try { output.write(sealed); atom.finishWrite(output) } catch (failure: Exception) { atom.failWrite(output); throw failure } finally { sealed.fill(0) }
        id
    }

    private fun sha256(vararg parts: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach(digest::update)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object { private val lock = Any() }
}
