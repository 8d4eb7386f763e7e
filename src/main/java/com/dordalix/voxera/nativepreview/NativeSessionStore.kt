/*
 * Persists one signed-in session as an AES-GCM sealed JSON record in the no-backup files
 * directory, using an Android Keystore key created on first use. save validates the fields, turns
 * expiresIn into an absolute expiresAt capped at one day, seals the record and writes it
 * atomically. restore and restoreLocal read, unseal and recheck the same fields. restore returns
 * the stored session while more than two minutes remain, and otherwise refreshes it through the
 * gateway and saves the result. restoreLocal never calls the network. Plaintext and sealed buffers
 * are zeroed after use.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import org.json.JSONObject

internal class NativeSessionStore(context: Context) {
    private val app = context.applicationContext
    private val target = File(app.noBackupFilesDir, "voxera_native_session_v1.sealed")
    private val alias = "voxera.native.auth.session.v1"
    /**
     * Additional authenticated data ties each record to this package name, so a record sealed
     * under another package fails tag verification in recover.
     */
    private val aad = "voxera/native/auth/v1|${app.packageName}".toByteArray(Charsets.UTF_8)

    /**
     * Returns the keystore entry under alias or generates a 256-bit GCM key there; an existing
     * entry that is not a SecretKey raises an error instead of being replaced.
     */
    private fun key(): SecretKey {
        val store = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.getKey(alias, null)?.let { return it as? SecretKey ?: error("native_auth_keystore_invalid") }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Randomized encryption is required, so the keystore supplies the IV; protect reads it
        // back from the cipher instead of choosing one.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    // Sealed record layout: format byte (1), 12-byte IV, then AES-GCM ciphertext with tag.
    private fun protect(clear: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        // The IV comes from the cipher at init, and the record layout depends on it being exactly
        // 12 bytes, which the check enforces.
        val iv = cipher.iv
        check(iv.size == 12)
        // For a 100-byte JSON payload the record is 1 + 12 + 100 + 16 = 129 bytes, because GCM
        // appends a 16-byte tag.
        return byteArrayOf(1) + iv + cipher.doFinal(clear)
    }

    private fun recover(data: ByteArray): ByteArray {
        // The minimum of 30 is 1 format byte + 12 IV bytes + 16 tag bytes + at least one
        // ciphertext byte; any other size or format byte is rejected before decryption.
        require(data.size in 30..16384 && data[0] == 1.toByte()) { "native_auth_record_invalid" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 1 to 12 are the IV, and the 128-bit tag length must match the tag written by
        // protect.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data.copyOfRange(1, 13)))
        cipher.updateAAD(aad)
        // doFinal throws on a tag mismatch, so a changed record, different AAD or different key
        // never yields plaintext.
        return cipher.doFinal(data.copyOfRange(13, data.size))
    }

    @Synchronized
    fun save(session: VoxeraApiGateway.Session) {
        // These are the same checks that restore and restoreLocal apply, so any saved record can
        // be read back without failing their require calls.
        require(Regex("^[0-9a-fA-F-]{36}$").matches(session.userId))
        require(session.deviceId in 1..127)
        require(session.accessToken.length in 20..8192 && session.refreshToken.length in 20..8192)
        require(session.expiresIn > 0)
        // expiresIn is in seconds and capped at 86,400: a value of 3600 saved at time T gives T +
        // 3,600,000 ms, and 200,000 gives T + 86,400,000.
        val expiresAt = System.currentTimeMillis() + session.expiresIn.toLong().coerceAtMost(86_400) * 1000L
        val plain = JSONObject()
            .put("version", 1)
            .put("userId", session.userId)
            .put("deviceId", session.deviceId)
            .put("accessToken", session.accessToken)
            .put("refreshToken", session.refreshToken)
            .put("expiresAt", expiresAt)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The JSON bytes are wiped even if sealing throws.
        val sealed = try { protect(plain) } finally { plain.fill(0) }
        val atomic = AtomicFile(target)
        // AtomicFile writes to a separate file and replaces the target only on finishWrite;
        // failWrite discards the partial write, so a failed save leaves the previous record in
        // place.
        val stream: FileOutputStream = atomic.startWrite()
        try {
            stream.write(sealed)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        } finally {
            sealed.fill(0)
        }
    }

    @Synchronized
    fun restore(apiOrigin: String): VoxeraApiGateway.Session? {
        // AtomicFile can leave a .bak copy during replacement, so either file counts as a stored
        // record, and readFully reads from the backup when one is present.
        if (!target.exists() && !File(target.path + ".bak").exists()) return null
        val sealed = AtomicFile(target).readFully()
        val raw = try { recover(sealed) } finally { sealed.fill(0) }
        val record = try { JSONObject(raw.toString(Charsets.UTF_8)) } finally { raw.fill(0) }
        require(record.getInt("version") == 1)
        val userId = record.getString("userId")
        val deviceId = record.getInt("deviceId")
        val refresh = record.getString("refreshToken")
        val access = record.getString("accessToken")
        require(
            Regex("^[0-9a-fA-F-]{36}$").matches(userId) &&
                deviceId in 1..127 &&
                refresh.length in 20..8192 &&
                access.length in 20..8192,
        )
        // remaining is in milliseconds and is negative once the record has expired.
        val remaining = record.getLong("expiresAt") - System.currentTimeMillis()
        // Reuse the stored session unless it expires within the next two minutes.
        if (remaining > 120_000L) {
            // expiresIn is rebuilt from the seconds left: 300,000 ms gives 300, clamped to at
            // least 1.
            return VoxeraApiGateway.Session(
                userId,
                deviceId,
                access,
                refresh,
                (remaining / 1000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
            )
        }
        // A Rejected or Unavailable result throws IllegalStateException instead of returning null,
        // and the stored record stays unchanged.
        val refreshed = VoxeraApiGateway(apiOrigin).refreshSession(refresh).let { result ->
            when (result) {
                is NativeOperation.Success -> result.value
                is NativeOperation.Rejected -> error("native_auth_refresh_rejected")
                is NativeOperation.Unavailable -> error("native_auth_refresh_unavailable")
            }
        }
        // optString and optInt return an empty string or 0 for missing keys, which the require
        // below rejects.
        val nextAccess = refreshed.optString("accessToken")
        val nextRefresh = refreshed.optString("refreshToken")
        val nextExpires = refreshed.optInt("expiresIn", 0)
        require(
            nextAccess.length in 20..8192 &&
                nextRefresh.length in 20..8192 &&
                nextExpires > 0,
        ) { "native_auth_refresh_invalid" }
        // also(::save) stores the refreshed tokens before returning; save locks the same monitor
        // again, which JVM monitors allow because they are reentrant.
        return VoxeraApiGateway.Session(
            userId,
            deviceId,
            nextAccess,
            nextRefresh,
            nextExpires,
        ).also(::save)
    }

    @Synchronized
    fun clear() {
        // AtomicFile.delete removes both the target and its backup.
        if (target.exists() || File(target.path + ".bak").exists()) AtomicFile(target).delete()
    }

    @Synchronized
    fun restoreLocal(): VoxeraApiGateway.Session? {
        // Works like restore without the network: an expired record gives null, while one with
        // under two minutes left is still returned.
        if (!target.exists() && !File(target.path + ".bak").exists()) return null
        val sealed = AtomicFile(target).readFully()
        val raw = try { recover(sealed) } finally { sealed.fill(0) }
        val record = try { JSONObject(raw.toString(Charsets.UTF_8)) } finally { raw.fill(0) }
        require(record.getInt("version") == 1)
        val userId = record.getString("userId")
        val deviceId = record.getInt("deviceId")
        val refresh = record.getString("refreshToken")
        val access = record.getString("accessToken")
        require(Regex("^[0-9a-fA-F-]{36}$").matches(userId) && deviceId in 1..127 && refresh.length in 20..8192 && access.length in 20..8192)
        val remaining = record.getLong("expiresAt") - System.currentTimeMillis()
        if (remaining <= 0L) return null
        return VoxeraApiGateway.Session(userId, deviceId, access, refresh, (remaining / 1000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
    }

    /**
     * Checks only whether the files exist, without decrypting, so it can be true for a record that
     * restore would reject.
     */
    fun hasSealedSession(): Boolean = target.exists() || File(target.path + ".bak").exists()
}
