/*
 * Clears what NativeFamilyCallArmStore keeps whenever a phone-state broadcast reports the idle
 * state. Other actions and states are ignored.
 */
package com.dordalix.voxera.nativepreview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class NativePhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_IDLE) {
            // runCatching stops any failure from escaping onReceive.
            runCatching { NativeFamilyCallArmStore(context.applicationContext).clear() }
        }
    }
}
