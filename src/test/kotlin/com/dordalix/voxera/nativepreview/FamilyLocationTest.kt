/*
 * Walks the family location screen with two signed-in accounts on a fresh backend, keeping one
 * composition on screen while signIn and NativeQaSession.accept change which account it shows. A
 * guardian creates a group and an invitation. The member joins with the code read back from the
 * screen, grants access and shares a simulated GPS fix, which the guardian sees until the member
 * revokes. Every label comes from NativeFamilyLocationText in English, so the checks follow the
 * screen's own strings.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 55 and 56 on the family location screen, with two accounts on the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class FamilyLocationTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    private fun text(key: String) = NativeFamilyLocationText.text("en", key)
    /**
     * Matches exact text unless substring is set, and fails after 15 seconds.
     */
    private fun waitFor(value: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Scrolls first, so buttons below the fold can still be clicked.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun createJoinGrantShareAndRevoke() {
        val guardian = signIn(context, "+16505550101")
        compose.setContent { NativeFamilyLocationScreen() }
        waitFor(text("status_no_group"))
        compose.onNodeWithText(text("group_name")).performTextInput("Rivera")
        click(text("create_group"))
        waitFor(text("guardian_role"))
        click(text("generate_invite"))
        waitFor(text("invitation") + ": ", substring = true)
        // The code is whatever follows ": " in the first text of the invitation line.
        val code = compose.onNodeWithText(text("invitation") + ": ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter(": ")

        // The second phone's account joins with the code and lets the guardian see its position.
        val member = signIn(context, "+16505550102")
        waitFor(text("status_no_group"))
        compose.onNodeWithText(text("invite_code")).performTextInput(code)
        click(text("join_group"))
        waitFor(text("member_role"))
        click(text("grant_30"))
        waitFor(text("grant_active"))
        // Location permissions are granted before sharing starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is stamped with the current wall-clock and elapsed time.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168; longitude = -3.7038; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        click(text("share_now"))
        // The fix is simulated after share_now is clicked, and the shared status then confirms it.
        locations.simulateLocation(fix)
        waitFor(text("status_shared"))

        NativeQaSession.accept(context, guardian)
        // The guardian sees the coordinates with five decimals, so 40.4168 is shown as 40.41680.
        waitFor("40.41680, -3.70380")
        // The 12 m accuracy of the fix must appear on exactly one node.
        assertEquals(1, compose.onAllNodesWithText(text("accuracy") + ": 12 m").fetchSemanticsNodes().size)

        // Once the member revokes the guardian, the guardian no longer sees the position.
        NativeQaSession.accept(context, member)
        waitFor(text("revoke"))
        click(text("revoke"))
        // After the revoke, the member's screen offers the grant button again.
        waitFor(text("grant_30"))
        NativeQaSession.accept(context, guardian)
        // Switched back, the guardian's screen lists no locations.
        waitFor(text("no_locations"))
    }
}
