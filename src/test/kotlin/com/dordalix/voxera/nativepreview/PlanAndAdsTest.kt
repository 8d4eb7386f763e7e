/*
 * Renders the billing screen above the call-history banner ad for a newly signed-in free account
 * and checks what that account sees. Ads are initialized against the activity, and the main looper
 * is idled before composing so the banner has its setup in place. Under Robolectric no store is
 * reachable, so no offer can be chosen. A direct purchase verification call to the host backend is
 * expected to be rejected.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 18, 25, 67, 68: a free account's plan, purchases and ads. */
@RunWith(RobolectricTestRunner::class)
class PlanAndAdsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    /**
     * Collects the text of every TextView under a view, depth first. The "Ad" label is searched in
     * the view tree because Compose semantics queries do not reach it.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun freeAccountSeesFreePlanAndTheAdSlot() {
        val session = signIn(context, "+16505550101")
        NativeAdsRuntime.initialize(compose.activity)
        // Runs the work that initialization posted to the main thread before the ad composable
        // reads its state.
        shadowOf(Looper.getMainLooper()).idle()
        compose.setContent {
            Column {
                NativeBillingScreen()
                NativeCallHistoryBannerAd()
            }
        }
        compose.waitUntil(10_000) {
            // The status is looked up through the same text table the screen uses, so changing the
            // English wording does not break the wait.
            compose.onAllNodes(hasText(NativeBillingText.text("en", "status_free"))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitUntil(10_000) { "Ad" in texts(compose.activity.window.decorView) }
        // The ads privacy-options entry sits above the ad.
        compose.onNodeWithText(NativeAdsText.privacy(Locale.getDefault().toLanguageTag())).assertExists()
        // Nothing can be bought here: Play Billing reaches no Play Store, so no offer is listed,
        // and the server never verifies a purchase.
        compose.waitUntil(10_000) {
            // The store-unavailable notice is matched in Spanish and as a substring, independent
            // of the "en" keys used for the other texts.
            compose.onAllNodes(hasText("Google Play no está disponible", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // With no store, the choose button must not be shown at all.
        compose.onNodeWithText(NativeBillingText.text("en", "choose_play")).assertDoesNotExist()
        // A made-up token of forty "a" characters must be refused, and the rejection reason must
        // name purchase_not_verifiable.
        val refused = VoxeraApiGateway("https://backend.example").verifyGooglePlayPurchase(session.accessToken, "a".repeat(40))
        assertTrue((refused as NativeOperation.Rejected).reason.contains("purchase_not_verifiable"))
    }
}
