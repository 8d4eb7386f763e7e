/*
 * Runs startup side effects. Ads are refreshed only when the context is an Activity. With a
 * signed-in session, it enqueues background sync and may register for push.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runStartupTasks(
    context: Context,
    activeSession: VoxeraApiGateway.Session?
) {
    (context as? Activity)?.let { activity ->
        NativeAdsCoordinator.refresh(activity, activeSession)
    }
    if (activeSession != null) {
        AegisV3SyncWorker.enqueue(context.applicationContext)
    }
    // Android versions before 13 have no runtime notification permission, so only newer versions
    // check POST_NOTIFICATIONS.
    val notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    // Push registration needs both a session and notification permission, and it runs on the IO
    // dispatcher.
    if (activeSession != null && notificationsAllowed) {
        withContext(Dispatchers.IO) {
            NativePushRegistration.register(context.applicationContext, activeSession)
        }
    }
}
