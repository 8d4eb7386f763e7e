/*
 * Exercises the profile privacy screen and the avatar screen against a host backend, together with
 * direct gateway calls. The privacy test turns on the first switch through the UI and waits for
 * server confirmation. It then sends a partial update with nulls to show that untouched controls
 * keep their values, and checks that Premium is needed only to turn incognito on. The photo test
 * writes a PNG to the cache and hands it back through a faked GET_CONTENT result. It then goes
 * through consent, upload, verify and delete, and each step waits for the status text the screen
 * shows next.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 65-66: profile privacy and the profile photo. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api by lazy { VoxeraApiGateway("https://privacy-api.example") }

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    /**
     * Polls the semantics tree for up to 10 s for any node with exactly this text, because screen
     * updates arrive after background calls return.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun privacyControlsAreKept() {
        val session = signIn(context, "+16505550101")
        compose.setContent { NativeProfilePrivacyScreen() }
        waitFor(NativeProfilePrivacyText.text("en", "confirmed"))
        // Private search is the first switch; incognito (the last) is closed to a free account.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor(NativeProfilePrivacyText.text("en", "server_confirmed"))
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        // The fifth switch must stay disabled for a free account.
        compose.onAllNodes(isToggleable())[4].assertIsNotEnabled()

        // A change of one control leaves the others as they were.
        api.updatePrivacyControls(session.accessToken, null, true, null, null)
        val kept = (api.privacyControls(session.accessToken) as NativeOperation.Success).value
        // privateSearch comes from the UI toggle and shareAvailability from the call above; the
        // other two stay at their off values.
        assertTrue(kept.getBoolean("privateSearch") && kept.getBoolean("shareAvailability"))
        assertFalse(kept.getBoolean("profileViewNotifications") || kept.getBoolean("shareProfileVisits"))
        // Incognito is refused without Premium; turning it off is not.
        assertTrue((api.updateIncognito(session.accessToken, true) as NativeOperation.Rejected).reason.contains("premium_required"))
        // Turning incognito off needs no Premium and succeeds for a free account.
        assertTrue(api.updateIncognito(session.accessToken, false) is NativeOperation.Success)
        val visits = (api.profileVisitStats(session.accessToken) as NativeOperation.Success).value
        // The visit statistics confirm that the account is neither Premium nor in incognito after
        // the refused request.
        assertFalse(visits.getBoolean("premium") || visits.getBoolean("incognito"))
    }

    @Test
    fun profilePhotoIsUploadedVerifiedAndDeleted() {
        signIn(context, "+16505550202")
        val photo = File(context.cacheDir, "face.png").apply {
            // A solid-colour, non-square bitmap written losslessly gives the upload a real
            // decodable image.
            val bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 150, 120)) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Texts come from the screen's own English table, so the waits follow the wording the
        // screen actually shows.
        fun t(key: String) = NativeAvatarText.text("en", key)
        compose.setContent { NativeAvatarScreen() }
        waitFor(t("not_registered"))

        // The picker asks Android for an image and gets the photo back.
        compose.onNodeWithText(t("select_photo")).performScrollTo().performClick()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        assertEquals("image/*", asked.intent.type)
        // The picker result carries a file URI to the photo as the picked content, and the screen
        // must then ask for consent.
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor(t("consent"))
        // The consent switch must be on before upload; onNode fails if more than one switch is on
        // screen at this point.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText(t("upload")).performScrollTo().performClick()
        waitFor(t("updated"))

        // Verification turns the uploaded photo into a registered avatar.
        compose.onNodeWithText(t("verify")).performScrollTo().performClick()
        waitFor(t("registered"))

        compose.onNodeWithText(t("delete_avatar")).performScrollTo().performClick()
        // delete_avatar only opens a confirmation; the delete button confirms it.
        compose.onNodeWithText(t("delete")).performClick()
        waitFor(t("not_registered"))
    }
}
