/*
 * Runs a Compose UI test under Robolectric for the emergency contacts and the SOS screen, and
 * provides a top-level helper that builds a family of two through the gateway. The test shows
 * either the SOS screen or the family alerts screen, depending on a mutable flag. It adds three
 * contacts through the screen and reads the SMS and dialer intents the activity starts from the
 * shadow activity. It then sends the family SOS, makes the guardian the active session and flips
 * the flag, so the alerts screen must show the help message. Every wait polls the semantics tree
 * for at most 15 seconds.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A family of a guardian and one member, made through the gateway; the member is left signed in. */
fun familyOfTwo(context: Context, guardianPhone: String, memberPhone: String): Pair<VoxeraApiGateway.Session, VoxeraApiGateway.Session> {
    val api = VoxeraApiGateway("https://edge-gateway.example")
    val guardian = signIn(context, guardianPhone)
    check(api.createFamily(guardian.accessToken, "Rivera") is NativeOperation.Success<*>)
    // The invite reply carries the code that the member joins with; the cast fails the helper on
    // any other result.
    val code = (api.inviteFamilyMember(guardian.accessToken) as NativeOperation.Success<JSONObject>).value.getString("code")
    val member = signIn(context, memberPhone)
    check(api.joinFamily(member.accessToken, code) is NativeOperation.Success<*>)
    return guardian to member
}

/** Jobs 57-59: three emergency contacts, the SOS to the family and the contacts, the guardian's alerts */
@RunWith(RobolectricTestRunner::class)
class FamilySosTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    private fun text(key: String) = NativeSafetyUiText.text("en", key)
    /**
     * Polls until some node shows the text, or fails after 15000 ms; substring allows a partial
     * match.
     */
    private fun waitFor(value: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * click scrolls the node into view first; confirm clicks in place, for the second button of
     * each two-step action.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    private fun confirm(label: String) = compose.onNodeWithText(label).performClick()
    private fun addContact(number: String) {
        // The Add label can appear more than once, so the first match is taken.
        compose.onAllNodesWithText(text("common_add"))[0].performScrollTo().performClick()
        compose.onNodeWithText(text("phone_number")).performTextInput(number)
        confirm(text("common_save"))
        // The list shows the number reduced to digits and plus: "+1 555 123 4567" shows as
        // "+15551234567" and "(555) 987-6543" as "5559876543".
        waitFor(number.filter { it.isDigit() || it == '+' })
    }

    @Test
    fun contactsSmsDialerAndFamilySos() {
        val (guardian, _) = familyOfTwo(context, "+16505550111", "+16505550112")
        val showAlerts = mutableStateOf(false)
        compose.setContent { if (showAlerts.value) NativeFamilyAlertsScreen() else NativeSosScreen() }

        addContact("+1 555 123 4567")
        addContact("(555) 987-6543")
        // The same digits as the first contact without the plus can't be saved as the third.
        compose.onAllNodesWithText(text("common_add"))[0].performScrollTo().performClick()
        compose.onNodeWithText(text("phone_number")).performTextInput("15551234567")
        // Save stays disabled for the duplicate, so the field is cleared and another number is
        // typed.
        compose.onNodeWithText(text("common_save")).assertIsNotEnabled()
        compose.onNodeWithText(text("phone_number")).performTextClearance()
        compose.onNodeWithText(text("phone_number")).performTextInput("5550001111")
        confirm(text("common_save"))
        waitFor("5550001111")

        // Texting the contacts opens the SMS app with all three, where the user presses Send.
        click(text("sos_prepare"))
        confirm(text("sos_review_sms"))
        val sms = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The plus is percent-encoded as %2B, and the numbers are joined with semicolons in the
        // order they were added.
        assertEquals("smsto:%2B15551234567;5559876543;5550001111", sms.dataString)
        assertEquals(NativeFamilyAlertsText.text("en", "sos_help"), sms.getStringExtra("sms_body"))
        // Index 1 is the second contact's Call button, so the dialer gets tel:5559876543.
        compose.onAllNodesWithText(text("common_call"))[1].performScrollTo().performClick()
        confirm(text("sos_open_dialer"))
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5559876543", dial.dataString)

        click(text("sos_alert_family"))
        confirm(text("sos_send"))
        // Waits for the status that reports the SOS as registered.
        waitFor("SOS registrado", substring = true)

        // The SOS is in the guardian's family alerts.
        NativeQaSession.accept(context, guardian)
        showAlerts.value = true
        waitFor(NativeFamilyAlertsText.text("en", "sos_help"))
    }
}
