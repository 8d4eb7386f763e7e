/*
 * Keeps blocked SMS senders in private preferences as hex HMAC-SHA256 fingerprints, computed with
 * a secret key held in the Android keystore under a fixed alias. Each operation normalizes the raw
 * sender and fingerprints it. It then reads the whole set under the "entries" key, or rewrites
 * that whole set.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class NativeSmsSenderBlockStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("voxera_native_sms_block_v1", Context.MODE_PRIVATE)
    private val alias = "voxera.native.sms.block.hmac.v1"

    /**
     * Reuses the stored key when one exists and generates it only on first use. Earlier
     * fingerprints match only while this same key survives.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).build()
        generator.init(spec)
        return generator.generateKey()
    }

    // Senders are kept only as keyed HMAC fingerprints of their normalized form.
    private fun fingerprint(raw: String): String {
        // A sender that fails normalization throws, so add and remove reject it.
        val normalized = NativeSmsProtectionPolicy.normalizedSender(raw)
            ?: throw IllegalArgumentException("invalid_sms_sender")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key())
        // The 32-byte MAC becomes 64 lowercase hex characters.
        return mac.doFinal(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun count(): Int = prefs.getStringSet("entries", emptySet())?.size ?: 0

    fun add(raw: String) {
        val value = fingerprint(raw)
        // The set is rebuilt as a new mutable set before it is written back.
        val next = prefs.getStringSet("entries", emptySet()).orEmpty().toMutableSet()
        // Caps the set at 1,000 fingerprints, but re-adding an existing fingerprint is still
        // allowed when the set is full.
        require(next.size < 1_000 || value in next)
        next.add(value)
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(prefs.edit().putStringSet("entries", next).commit())
    }

    fun remove(raw: String) {
        val value = fingerprint(raw)
        val next = prefs.getStringSet("entries", emptySet()).orEmpty().toMutableSet()
        next.remove(value)
        check(prefs.edit().putStringSet("entries", next).commit())
    }

    /**
     * Any failure, including an invalid sender, counts as not blocked.
     */
    fun contains(raw: String): Boolean = runCatching {
        fingerprint(raw) in prefs.getStringSet("entries", emptySet()).orEmpty()
    }.getOrDefault(false)
}
