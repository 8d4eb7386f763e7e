/*
 * Keeps a persistent map from an owner/peer id pair to one phone number, held in a single file
 * sealed with an AES-GCM key that lives in the Android Keystore. Each lookup or update decrypts
 * the whole map, and an update re-encrypts the whole map and replaces the file atomically. Callers
 * go through phone and record, which serialize on a lock shared by all instances so that the
 * read-modify-write cannot interleave. Once a pair has a number, record rejects any different
 * number for it.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class NativeConversationPhoneIndex(context: Context) {
    private val app = context.applicationContext
    private val file = File(app.noBackupFilesDir, "voxera_v3_conversation_phones.sealed")
    private val alias = "voxera.native.v3.conversation.phones.v1"
    private val aad = "voxera/v3/phones/v1|${app.packageName}".toByteArray(Charsets.UTF_8)

    /**
     * Reuses the keystore entry under alias, or creates a 256-bit GCM-only key on first use.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.getKey(alias, null)?.let { return it as SecretKey }
        val key = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        key.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setRandomizedEncryptionRequired(true).build())
        return key.generateKey()
    }

    // Sealed layout: version byte (1), 12-byte GCM IV, ciphertext with tag.
    private fun read(): JSONObject {
        // Checks the backup too, because AtomicFile restores from the .bak file when the main file
        // is gone.
        if (!file.exists() && !File("${file.path}.bak").exists()) return JSONObject()
        val bytes = AtomicFile(file).readFully()
        return try {
            // 30 bytes is 1 version byte, a 12-byte IV, a 16-byte tag and at least one ciphertext
            // byte; oversize or wrong-version data throws.
            require(bytes.size in 30..262_144 && bytes[0].toInt() == 1)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
            cipher.updateAAD(aad)
            val plain = cipher.doFinal(bytes.copyOfRange(13, bytes.size))
            try { JSONObject(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
        } finally { bytes.fill(0) }
    }

    private fun write(data: JSONObject) {
        val plain = data.toString().toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks a random one, which cipher.iv then returns for
        // the header.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        val encrypted = try { byteArrayOf(1) + cipher.iv + cipher.doFinal(plain) } finally { plain.fill(0) }
        val atom = AtomicFile(file)
        val output = atom.startWrite()
        // failWrite discards the partial file so the previous contents stay in place.
        try { output.write(encrypted); atom.finishWrite(output) } catch (failure: Exception) { atom.failWrite(output); throw failure } finally { encrypted.fill(0) }
    }

    private fun id(owner: String, peer: String): String {
        // Both ids must be exactly 36 hex digits or hyphens.
        require(Regex("[0-9a-fA-F-]{36}").matches(owner) && Regex("[0-9a-fA-F-]{36}").matches(peer))
        return "$owner:$peer"
    }

    fun phone(owner: String, peer: String): String? {
        synchronized(lock) {
            // A missing or malformed entry fails the +digits pattern and yields null.
            return read().optString(id(owner, peer)).takeIf { it.matches(Regex("^\\+[1-9][0-9]{7,14}$")) }
        }
    }

    fun record(owner: String, peer: String, phone: String) {
        require(phone.matches(Regex("^\\+[1-9][0-9]{7,14}$")))
        synchronized(lock) {
            val data = read(); val key = id(owner, peer); val old = data.optString(key)
            // A pair that already has a different number is never remapped.
            if (old.isNotEmpty() && old != phone) throw IllegalArgumentException("v3_contact_identity_mapping_changed")
            // Rewrites only when the number is new, so repeating the same call costs no write.
            if (old != phone) { data.put(key, phone); write(data) }
        }
    }

    companion object { private val lock = Any() }
}
