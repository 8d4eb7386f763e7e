/*
 * Stores up to three emergency phone numbers in private SharedPreferences under contact_0 to
 * contact_2, each AES-GCM encrypted with one Android Keystore key and kept as Base64. Construction
 * first migrates plain-text entries from the older preferences file, using save and load to write
 * and then verify each one. save validates and normalizes the number, rejects duplicates against
 * all three decrypted slots, then encrypts it. load reverses this and turns every failure into an
 * empty string. Both get the key through key(), which creates it on first use.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class EncryptedEmergencyContacts(
    context: Context,
) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "voxera_native_emergency_contacts_v2",
        Context.MODE_PRIVATE,
    )
    private val alias = "voxera.native.sos.contacts.v1"
    private val previousPrefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "voxera_native_emergency_contacts",
        Context.MODE_PRIVATE,
    )

    init {
        // Move plain-text contacts from the old store into the encrypted one,
        // dropping the old entry only once the encrypted copy is readable.
        for (slot in 0 until NativeEmergencyContactRules.REQUIRED_CONTACTS) {
            val key = "contact_$slot"
            // Slots without a legacy entry are skipped, and every character other than digits and
            // plus is stripped, so "600 123 456" becomes "600123456".
            val legacy = previousPrefs.getString(key, null) ?: continue
            val number = legacy.filter { char ->
                char.isDigit() || char == '+'
            }
            // A value that is not 7 to 15 digits with an optional leading plus stays in the old
            // store untouched.
            if (!number.matches(Regex("^[+]?[0-9]{7,15}$"))) continue
            if (!prefs.contains(key)) {
                try {
                    save(slot, number)
                    // If the save throws or the read-back differs from the filtered number, the
                    // legacy entry is left in place.
                    if (load(slot) != number) continue
                } catch (_: Exception) {
                    continue
                }
            }
            // This is also reached when the encrypted slot already existed, so the legacy copy is
            // dropped whenever that slot decrypts to a non-blank value.
            if (prefs.contains(key) && load(slot).isNotBlank()) {
                previousPrefs.edit().remove(key).commit()
            }
        }
    }

    private fun key(): SecretKey {
        // The alias is looked up first so every call reuses the same key, and a new key is
        // generated only when none exists.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // Randomized encryption means callers cannot supply their own IV and the cipher picks it,
        // which is why save stores cipher.iv.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    fun load(slot: Int): String {
        require(slot in 0 until NativeEmergencyContactRules.REQUIRED_CONTACTS)
        val encoded = prefs.getString("contact_$slot", null) ?: return ""
        // A missing entry, bad Base64, a wrong key or a failed tag check all give an empty string,
        // the same as an unset slot.
        return try {
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // 28 is the 12-byte IV plus the 16-byte tag from the 128-bit length, so at least one
            // ciphertext byte must follow; a 10-digit number gives 38 bytes.
            require(bytes.size > 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Stored layout: 12-byte IV followed by ciphertext and tag.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, bytes, 0, 12),
            )
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }

    fun save(slot: Int, number: String) {
        require(slot in 0 until NativeEmergencyContactRules.REQUIRED_CONTACTS)
        // Blank input clears the slot, and check throws IllegalStateException if the commit
        // returns false.
        if (number.isBlank()) {
            check(prefs.edit().remove("contact_$slot").commit())
            return
        }
        val normalized = NativeEmergencyContactRules.normalize(number)
            ?: throw IllegalArgumentException("invalid_emergency_contact")
        // Decrypts all three slots, including the one being replaced, and passes them with the
        // slot index to the duplicate rule.
        val currentNumbers = (0 until NativeEmergencyContactRules.REQUIRED_CONTACTS).map(::load)
        require(
            !NativeEmergencyContactRules.isDuplicate(
                currentNumbers,
                slot,
                normalized,
            ),
        ) { "duplicate_emergency_contact" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // This is the layout load expects: the IV, then the ciphertext with the tag that doFinal
        // appends.
        val bytes = cipher.iv + cipher.doFinal(
            normalized.toByteArray(Charsets.UTF_8),
        )
        // commit writes synchronously, and a false result becomes IllegalStateException.
        check(
            prefs.edit()
                .putString("contact_$slot", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .commit(),
        )
    }
}
