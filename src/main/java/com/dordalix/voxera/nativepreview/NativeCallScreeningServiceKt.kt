@file:JvmName("NativeCallScreeningServiceKt")

package com.dordalix.voxera.nativepreview

import android.content.Context
import android.telephony.TelephonyManager

/**
 * Returns true for a blank number, a missing TelephonyManager or any error, so callers skip
 * blocking whenever unsure.
 */
internal fun nativeIsEmergencyNumber(context: Context, number: String): Boolean {
    if (number.isBlank()) return true
    return try {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        telephony?.isEmergencyNumber(number) ?: true
    } catch (_: Exception) {
        true // Fail open; NEVER block an emergency call under any uncertainty.
    }
}
