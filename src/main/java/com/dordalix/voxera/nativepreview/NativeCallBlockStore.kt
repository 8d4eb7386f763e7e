/*
 * Keeps a set of blocked phone numbers in private shared preferences, storing only hex HMAC-SHA256
 * digests of normalized international numbers, keyed by an Android Keystore key made on first use.
 * Every add, remove and contains call sends the raw number through fingerprint, which normalizes
 * and validates before hashing, so invalid or emergency numbers throw there. Writes copy the
 * stored set, change the copy and commit synchronously.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.PhoneNumberUtils
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

internal class NativeCallBlockStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("voxera_native_call_block_v1", Context.MODE_PRIVATE)
    private val alias = "voxera.native.call.hmac.v1"

    /**
     * Reuses the key under alias if present, otherwise generates it, so digests stay comparable
     * across calls and app restarts.
     */
    private fun hmacKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        gen.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).build())
        return gen.generateKey()
    }

    private fun normalize(number: String): String {
        val normalized = PhoneNumberUtils.normalizeNumber(number)
        // Requires '+' then 7 to 15 digits, e.g. "+4915112345678" passes while "015112345678"
        // fails for lacking '+'.
        if (normalized.length !in 8..16 || !normalized.startsWith("+") || !normalized.drop(1).all(Char::isDigit) || normalized.drop(1).length !in 7..15) {
            throw IllegalArgumentException("Full international phone number required")
        }
        if (nativeIsEmergencyNumber(app, normalized)) {
            throw IllegalArgumentException("Emergency numbers cannot be blocked")
        }
        return normalized
    }

    private fun fingerprint(raw: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(hmacKey())
        // Each byte becomes two lowercase hex digits, so every entry is 64 characters.
        return mac.doFinal(normalize(raw).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun count(): Int = prefs.getStringSet("entries", emptySet())?.size ?: 0

    fun add(number: String) {
        val digest = fingerprint(number)
        // The set from getStringSet must not be modified in place, so it is copied first.
        val set = prefs.getStringSet("entries", emptySet()).orEmpty().toMutableSet()
        // Re-adding a number already stored still passes at the 500 limit, since it adds nothing.
        require(set.size < 500 || digest in set) { "Maximum 500 blocked numbers" }
        set.add(digest)
        // commit writes synchronously; a failed write throws IllegalStateException.
        check(prefs.edit().putStringSet("entries", set).commit()) { "Check failed." }
    }

    fun remove(number: String) {
        val digest = fingerprint(number)
        val set = prefs.getStringSet("entries", emptySet()).orEmpty().toMutableSet()
        set.remove(digest)
        check(prefs.edit().putStringSet("entries", set).commit()) { "Check failed." }
    }

    /**
     * Validation or keystore failures yield false, so an invalid number is never reported as
     * blocked.
     */
    fun contains(number: String): Boolean =
        runCatching { prefs.getStringSet("entries", emptySet()).orEmpty().contains(fingerprint(number)) }.getOrDefault(false)
}
