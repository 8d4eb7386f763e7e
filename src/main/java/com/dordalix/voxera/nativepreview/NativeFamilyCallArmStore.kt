/*
 * Holds a single arm record in private SharedPreferences: a control id, an optional alert id and
 * an expiry time set ten minutes after begin. begin starts a record, bind attaches the server's
 * alert id while the same control id is still current and unexpired, and matches checks an alert
 * id against it and wipes the record once it has expired. Each method is synchronized on its own
 * instance, and every write uses commit.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.SharedPreferences

/**
 * Short-lived record tying a control id to the alert id whose call may be ended.
 */
class NativeFamilyCallArmStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "voxera_native_family_call_arm_v1",
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun begin(controlId: String) {
        require(NativeCallProtectionPolicy.validAlertId(controlId))
        // begin overwrites any earlier record and removes its alert id, so an old binding cannot
        // carry over into a new arm; check throws if commit reports failure.
        check(
            preferences.edit()
                .putString(controlKey, controlId)
                .remove(alertKey)
                .putLong(expiryKey, System.currentTimeMillis() + ttlMs)
                .commit(),
        )
    }

    @Synchronized
    fun bind(controlId: String, alertId: String): Boolean {
        if (!NativeCallProtectionPolicy.validAlertId(controlId) ||
            !NativeCallProtectionPolicy.validAlertId(alertId)
        ) return false
        val current = preferences.getString(controlKey, null)
        // A missing expiry reads as 0 and therefore counts as expired.
        val expired = preferences.getLong(expiryKey, 0L) <= System.currentTimeMillis()
        return if (current != controlId || expired) {
            false
        } else {
            // The result is commit's success flag, so a failed write reports false to the caller.
            preferences.edit().putString(alertKey, alertId).commit()
        }
    }

    @Synchronized
    fun matches(alertId: String): Boolean {
        if (!NativeCallProtectionPolicy.validAlertId(alertId)) return false
        if (preferences.getLong(expiryKey, 0L) <= System.currentTimeMillis()) {
            clear()
            return false
        }
        return preferences.getString(alertKey, null) == alertId
    }

    @Synchronized
    fun clearIfControl(controlId: String) {
        if (preferences.getString(controlKey, null) == controlId) clear()
    }

    @Synchronized
    fun clear() {
        check(preferences.edit().clear().commit())
    }

    private companion object {
        const val controlKey = "control_id"
        const val alertKey = "alert_id"
        const val expiryKey = "expires_at"
        /**
         * 10 × 60,000 ms gives 600,000 ms, a ten minute arm window.
         */
        const val ttlMs = 10 * 60_000L
    }
}
