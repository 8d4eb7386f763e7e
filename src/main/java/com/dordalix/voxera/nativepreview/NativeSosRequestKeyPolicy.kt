/*
 * Derives preference keys for pending SOS requests from a user id, and checks whether a client id
 * is a canonical UUID.
 */
package com.dordalix.voxera.nativepreview

import java.security.MessageDigest
import java.util.Locale

object NativeSosRequestKeyPolicy {
    private val canonicalUuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )
    private const val DOMAIN = "voxera.family.sos.pending.v2:"
    private const val KEY_PREFIX = "pending_account_"
    private const val HEX = "0123456789abcdef"

    fun storageKey(userId: String): String {
        // A user id that is not a UUID throws. Lowercasing makes both letter cases of one UUID map
        // to the same key.
        require(canonicalUuid.matches(userId)) { "sos_authenticated_user_required" }
        val normalizedUserId = userId.lowercase(Locale.ROOT)
        // Hashes the domain prefix joined with the id, producing 32 bytes.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((DOMAIN + normalizedUserId).toByteArray(Charsets.UTF_8))
        // The key is the 16-character prefix plus 64 hex characters, 80 characters in total.
        return buildString(KEY_PREFIX.length + (digest.size * 2)) {
            append(KEY_PREFIX)
            digest.forEach { byte ->
                val value = byte.toInt() and 0xff
                // Writes the high nibble first, so byte 0xAB becomes "ab".
                append(HEX[value ushr 4])
                append(HEX[value and 0x0f])
            }
        }
    }

    fun validClientId(value: String?): Boolean = value != null && canonicalUuid.matches(value)
}
