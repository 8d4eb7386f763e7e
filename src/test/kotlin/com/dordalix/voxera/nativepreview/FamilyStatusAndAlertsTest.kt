/*
 * Runs three Robolectric tests of family dashboard data, shared statuses and guardian hang-up
 * requests, each with its own host backend and a family of two built by familyOfTwo. The first
 * reads the family group through fetchFamilyGroup and checks the tier it resolves to and the
 * member count. The other two drive the status and alerts screens in Compose and call
 * NativeQaSession.accept between steps to change the account the screen acts for. They wait up to
 * 15 seconds for texts to appear or vanish. The hang-up test also checks the server's answers
 * through the gateway as the member.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking

/** Jobs 54, 60 and 61: the dashboard's overview, a guardian's hang-up request, family statuses. */
@RunWith(RobolectricTestRunner::class)
class FamilyStatusAndAlertsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = VoxeraApiGateway("https://edge-gateway.example")

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    private fun count(value: String) = compose.onAllNodesWithText(value).fetchSemanticsNodes().size
    /**
     * Waits until the text's presence matches present; with present = false it waits for the text
     * to disappear.
     */
    private fun waitFor(value: String, present: Boolean = true) = compose.waitUntil(15_000) { (count(value) > 0) == present }
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun dashboardOverviewHasTheTierAndBothMembers() {
        val (guardian, _) = familyOfTwo(context, "+16505550121", "+16505550122")
        // The cast fails the test on any result other than success.
        val group = runBlocking { fetchFamilyGroup(api, guardian) } as NativeOperation.Success
        // resolve maps the tier name and maxMembers to a tier; if it returns null, tier?.code is
        // null and the equality check fails.
        val tier = NativeFamilyTierPolicy.resolve(
            group.value.getJSONObject("group").getString("protectionTier"),
            group.value.getJSONObject("group").getInt("maxMembers"),
        )
        assertEquals("basic", tier?.code)
        assertEquals(2, group.value.getJSONArray("members").length())
    }

    @Test
    fun statusIsPostedReadByTheOtherAndDeleted() {
        val (guardian, member) = familyOfTwo(context, "+16505550131", "+16505550132")
        fun text(key: String) = NativeFamilyStatusText.text("en", key)
        compose.setContent { NativeFamilyStatusScreen() }
        waitFor(text("empty"))
        compose.onNodeWithText(text("share_hint")).performTextInput("Llego a casa a las 8")
        // The screen has a single toggleable node, which is switched before publishing.
        compose.onNode(isToggleable()).performClick()
        click(text("publish"))
        waitFor(text("your_status"))
        assertEquals(1, count("Llego a casa a las 8"))

        // The guardian reads it and can't delete it.
        NativeQaSession.accept(context, guardian)
        // The guardian's screen labels the status with the first eight characters of the member's
        // user id.
        waitFor(NativeFamilyStatusText.format("en", "member_status", "id" to member.userId.take(8)))
        assertEquals(1, count("Llego a casa a las 8"))
        // The guardian gets no delete control for the member's status.
        assertEquals(0, count(text("delete_now")))

        NativeQaSession.accept(context, member)
        waitFor(text("delete_now"))
        click(text("delete_now"))
        // Second step of the delete: the confirming button.
        compose.onNodeWithText(text("delete")).performClick()
        waitFor("Llego a casa a las 8", present = false)
        NativeQaSession.accept(context, guardian)
        // After the deletion the guardian's view is empty again.
        waitFor(text("empty"))
    }

    @Test
    fun guardianAsksTheMembersPhoneToEndAnUnverifiedCall() {
        val (guardian, member) = familyOfTwo(context, "+16505550141", "+16505550142")
        // The member reports an unverified call ending in 0421 with sharing on; the returned alert
        // holds its id and the shared flag.
        val alert = (api.reportFamilyCallAlert(member.accessToken, "unverified_call", "0421", true) as NativeOperation.Success).value
        fun text(key: String) = NativeFamilyAlertsText.text("en", key)
        NativeQaSession.accept(context, guardian)
        compose.setContent { NativeFamilyAlertsScreen() }
        // Waits for the alert row that shows the number's tail "0421".
        waitFor(NativeFamilyAlertsText.format("en", "number_tail", "tail" to "0421"))
        click(text("hangup_action"))
        compose.onNodeWithText(text("hangup_confirm")).performClick()
        // No phone of the member has a push token here, so the delivery is unconfirmed.
        waitFor(text("hangup_unconfirmed"))

        // The member's phone now finds the request confirmed by the server; the member itself
        // can't ask for its own call to end.
        val seen = (api.familyAlerts(member.accessToken) as NativeOperation.Success).value
        // Checked against the alerts the member fetched, this alert id verifies as AUTHORIZED for
        // the member.
        assertEquals(
            NativeFamilyHangupVerificationPolicy.Verdict.AUTHORIZED,
            NativeFamilyHangupVerificationPolicy.verify(seen, member.userId, alert.getString("id")),
        )
        // The member's own copy of the alert does not allow a hang-up.
        assertFalse(seen.getJSONArray("alerts").getJSONObject(0).getBoolean("canHangup"))
        assertTrue(alert.getBoolean("shared"))
        // A hang-up asked for by the member itself is rejected by the server.
        assertTrue(api.requestFamilyHangup(member.accessToken, alert.getString("id")) is NativeOperation.Rejected)
    }
}
