/*
 * Cancels a posted notification when the dismiss broadcast arrives carrying that notification's
 * id.
 */
package com.dordalix.voxera.nativepreview

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NativeNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        // Int.MIN_VALUE stands for a missing extra, so a broadcast without an id cancels nothing.
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, Int.MIN_VALUE)
        if (id != Int.MIN_VALUE) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(id)
        }
    }

    companion object {
        const val ACTION = "com.dordalix.voxera.action.DISMISS_NOTIFICATION"
        const val EXTRA_NOTIFICATION_ID = "voxera_notification_id"
    }
}
