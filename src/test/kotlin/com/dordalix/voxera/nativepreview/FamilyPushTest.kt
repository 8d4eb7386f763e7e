/*
 * Runs the family messaging service under Robolectric against a host backend started before the
 * test and closed after it. The test calls onMessageReceived directly with built RemoteMessage
 * payloads and reads the posted notifications back through the shadow NotificationManager. First a
 * hang-up push whose alertId is not a UUID must post nothing. Then an alert push must post exactly
 * one notification, and firing its Close action must remove it again.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 9: a family alert push becomes a notification, and its Close action removes it. */
@RunWith(RobolectricTestRunner::class)
class FamilyPushTest {
    /**
     * Handle from VoxeraHost.start, kept so the After hook can close the same backend.
     */
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = backend.close()

    /**
     * Builds a RemoteMessage whose data map is the given key/value pairs, e.g. "t" to
     * "family_alert"; the sender address is fixed.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("voxera@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun alertPushIsNotifiedAndClosed() {
        signIn(context, "+16505550171")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setupService creates the service and runs it through onCreate, so onMessageReceived can
        // be called on it directly.
        val service = Robolectric.setupService(NativeFamilyMessagingService::class.java)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // A hang-up push with an id that isn't one is dropped.
        service.onMessageReceived(push("t" to "family_hangup", "alertId" to "not-an-id"))
        assertEquals(0, notifications.allNotifications.size)

        // A random UUID makes a well-formed alertId, unlike the hang-up push above.
        service.onMessageReceived(push("t" to "family_alert", "alertId" to UUID.randomUUID().toString()))
        // single() fails the test unless exactly one notification was posted.
        val shown = notifications.allNotifications.single()
        assertEquals(NativeBackgroundNotificationText.text("en", "title_family_alert"), NotificationCompat.getContentTitle(shown))
        val close = shown.actions.single { it.title == NativeBackgroundNotificationText.text("en", "action_close") }
        // Sending the action's PendingIntent only queues its work; idling the main looper runs it
        // before the count is checked.
        close.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.allNotifications.size)
    }
}
