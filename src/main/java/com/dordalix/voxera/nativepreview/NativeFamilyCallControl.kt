/*
 * Ends the ongoing phone call through TelecomManager, but only when both phone permissions are
 * granted, the arm store matches the alert id and the phone is not idle. A successful end clears
 * the arm record, so the same alert cannot end a later call. An idle phone also clears it.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/** Ends the current call when its alert id matches the armed control. */
object NativeFamilyCallControl {
    fun supported(): Boolean = true

    fun hasRequiredPermissions(context: Context): Boolean = supported() &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) ==
        PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
        PackageManager.PERMISSION_GRANTED

    /** Returns true only when the armed call was ended. */
    fun endIfAuthorized(context: Context, alertId: String): Boolean {
        if (!supported() || !hasRequiredPermissions(context)) return false
        val appContext = context.applicationContext
        val armStore = NativeFamilyCallArmStore(appContext)
        if (!armStore.matches(alertId)) return false
        val telephony = appContext.getSystemService(TelephonyManager::class.java) ?: return false
        // When no call is in progress the arm is dropped, so a stale alert cannot end a call that
        // starts afterwards.
        if (telephony.callState == TelephonyManager.CALL_STATE_IDLE) {
            armStore.clear()
            return false
        }
        val telecom = appContext.getSystemService(TelecomManager::class.java) ?: return false
        // endCall requires ANSWER_PHONE_CALLS, so it is checked again directly before the call.
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ANSWER_PHONE_CALLS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        // A SecurityException counts as the call not being ended.
        val ended = try {
            telecom.endCall()
        } catch (_: SecurityException) {
            false
        }
        // The arm is cleared only on success; after a failed attempt it stays until it expires or
        // is cleared.
        if (ended) armStore.clear()
        return ended
    }
}
