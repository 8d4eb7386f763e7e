/*
 * Stores one pending SOS client id per user in private preferences under a hashed key, so repeated
 * calls reuse the same id until it is cleared. A single lock shared across the process serializes
 * load-or-create and clear.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.UUID

class NativeSosPendingRequestStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "voxera_native_sos_pending_v1",
        Context.MODE_PRIVATE
    )

    fun loadOrCreate(userId: String): String = synchronized(processLock) {
        val key = NativeSosRequestKeyPolicy.storageKey(userId)
        val existing = preferences.getString(key, null)
        // A missing or non-UUID stored value is replaced with a fresh UUID.
        if (NativeSosRequestKeyPolicy.validClientId(existing)) return@synchronized requireNotNull(existing)
        val created = UUID.randomUUID().toString()
        // Throws on a failed write, so an id is never returned unless it was saved.
        check(preferences.edit().putString(key, created).commit()) {
            "sos_request_not_persisted"
        }
        created
    }

    fun clear(userId: String, expectedClientId: String) {
        synchronized(processLock) {
            val key = NativeSosRequestKeyPolicy.storageKey(userId)
            if (!NativeSosRequestKeyPolicy.validClientId(expectedClientId)) return
            // Removes the entry only when it still holds the expected id, so clearing an older id
            // leaves a newer one in place.
            if (preferences.getString(key, null) == expectedClientId) {
                check(preferences.edit().remove(key).commit()) {
                    "sos_request_clear_not_persisted"
                }
            }
        }
    }

    private companion object {
        /**
         * Living in the companion, this lock is shared by every instance.
         */
        private val processLock = Any()
    }
}
