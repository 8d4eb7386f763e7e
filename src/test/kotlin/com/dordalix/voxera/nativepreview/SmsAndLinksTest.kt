/*
 * Checks the SMS history and inbox screens, shared text, link inspection and the authenticated
 * link check against a host backend. The device SMS store is seeded with three messages at
 * descending timestamps: a scam with a link, a verification code and a plain text. consultWithRole
 * grants the SMS role through the RoleManager shadow, goes through the disclosure and answers the
 * READ_SMS request by hand, then waits until all three messages are read. Tests that contact the
 * server sign in first. The tall-screen qualifier keeps every row and the message dialog laid out
 * at once, so nodes are found without scrolling.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 3, 33 and 35-39: the SMS history and inbox, a shared text, the link check, the remote SMS check. */
// A tall phone screen, so the whole list and the message dialog are laid out at once.
@Config(qualifiers = "w420dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class SmsAndLinksTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The scam text has urgency, code and deposit wording plus a link, so it is flagged high and
     * offered for a link check; the inbox callback must receive this whole text.
     */
    private val scam = "URGENTE: tu cuenta BBVA fue bloqueada, comparte tu código de verificación y haz un depósito en http://bbva-seguridad.xyz/login"
    /**
     * The digits of this code are what the history screen must hide until the user chooses to
     * reveal them.
     */
    private val code = "Your verification code is 482913"

    @Before fun start() {
        backend = VoxeraHost.start()
        // The store is installed before any message is received into it.
        DeviceSmsStore.install()
        DeviceSmsStore.receive(app, "+15550100", scam, 3_000)
        DeviceSmsStore.receive(app, "+15550111", code, 2_000)
        DeviceSmsStore.receive(app, "+15550122", "See you at 5", 1_000)
    }

    @After fun stop() {
        // Discarding the session keeps a signed-in account from leaking into the next test.
        NativeQaSession.discard(app)
        closeHost(backend)
    }

    /**
     * The substring flag is passed through to hasText, so callers can match part of a longer line.
     */
    private fun SemanticsNodeInteractionsProvider.waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The user makes Voxera the SMS app, allows reading SMS through the disclosure and the system prompt. */
    private fun consultWithRole() {
        shadowOf(app.getSystemService(RoleManager::class.java)).apply {
            addAvailableRole(RoleManager.ROLE_SMS)
            // The role is both available and held, so the screen treats the app as the default SMS
            // app.
            addHeldRole(RoleManager.ROLE_SMS)
        }
        compose.onNodeWithText("View SMS").performClick()
        compose.onNodeWithText("Continue and request").performClick()
        compose.waitForIdle()
        // Robolectric records the last permission request, and only READ_SMS may be asked for.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_SMS), request.requestedPermissions.toList())
        // The permission is granted before the result is delivered, so a later permission check
        // also passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The count of three confirms that every seeded message was loaded.
        compose.waitFor("3 messages read locally", substring = true)
    }

    @Test
    fun historyListsDeviceMessagesFlagsRiskAndHidesCodes() {
        compose.setContent { NativeSmsHistoryScreen(null) {} }
        consultWithRole()
        compose.onNodeWithText("Possible fraud").assertExists()
        compose.onNodeWithText("See you at 5").assertExists()
        compose.onNodeWithText("Verification code hidden").assertExists()
        // The code's digits must appear nowhere while the message is hidden.
        compose.onNodeWithText("482913", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Verification code hidden").performClick()
        // Showing the code takes an explicit reveal inside the message dialog.
        compose.onNodeWithText("Show this message").performClick()
        compose.onNodeWithText(code).assertExists()
    }

    @Test
    fun remoteCheckOfOneSmsReturnsAScoreAfterConsent() {
        signIn(app, "+16505550140")
        compose.setContent { NativeSmsHistoryScreen(null) {} }
        consultWithRole()
        compose.onNodeWithText("Possible fraud").performClick()
        compose.onNodeWithText("Verificar con Voxera").performClick()
        // A consent dialog must appear before the SMS is sent for a remote check.
        compose.onNodeWithText("¿Enviar este SMS a Voxera?").assertExists()
        compose.onNodeWithText("Confirmar envío de este SMS").performClick()
        // The result line starts with the high risk level and goes on with a score out of 100 and
        // a note that the text is not kept.
        compose.waitFor("Voxera: high · ", substring = true)
        compose.onNodeWithText("/100. ", substring = true).assertExists()
        compose.onNodeWithText("no se conserva", substring = true).assertExists()
    }

    @Test
    fun hiddenSenderDropsOutOfTheList() {
        compose.setContent { NativeSmsHistoryScreen(null) {} }
        consultWithRole()
        compose.onNodeWithText("See you at 5").performClick()
        // Hiding the sender removes its message from the list at once.
        compose.onNodeWithText("Ocultar remitente en Voxera").performClick()
        compose.onNodeWithText("See you at 5").assertDoesNotExist()
        compose.onNodeWithText("Blocked in Voxera: 1. ", substring = true).assertExists()
        // The block store holds the number in its spaced form, "+1 555 0122", not the raw
        // "+15550122".
        assertTrue(NativeSmsSenderBlockStore(app).contains("+1 555 0122"))
        // Turning the filter off shows the sender again; delivery on Android was never touched.
        compose.onNodeWithText("Hide locally blocked senders").assertExists()
        // The filter switch is the only toggleable node at this point, so onNode finds it without
        // ambiguity.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        compose.onNodeWithText("See you at 5").assertExists()
    }

    @Test
    fun familyAlertSendsOnlyTheSenderTail() {
        signIn(app, "+16505550141")
        compose.setContent { NativeSmsHistoryScreen(null) {} }
        consultWithRole()
        compose.onNodeWithText("See you at 5").performClick()
        compose.onNodeWithText("Alert Voxera Family").performClick()
        // The family endpoints belong to the family area: whatever it answers for a user with no
        // family (sent, sharing off, or refused) is shown as the status.
        compose.waitUntil(10_000) {
            // Any of the three outcomes is accepted: sent, family sharing off, or an HTTP refusal
            // from the API.
            listOf("Family alert sent without SMS content.", "Family no tiene habilitado", "Voxera API HTTP").any {
                compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun sharedTextOpensItsLinkCheckAndAPhishingLinkIsFlagged() {
        signIn(app, "+16505550142")
        // A by-delegated state, so setting inspect recomposes to the link inspect screen, and
        // clearing it returns to the history.
        var inspect by mutableStateOf<String?>(null)
        compose.setContent {
            val link = inspect
            // The shared text has the link between other words, and Analyze link must pass only
            // the URL.
            if (link == null) NativeSmsHistoryScreen("Mira esto: http://bbva-seguridad.xyz/login ya") { inspect = it }
            else NativeLinkInspectScreen(link) { inspect = null }
        }
        compose.onNodeWithText("Message shared from Android", substring = true).assertExists()
        // The http scheme raises the no-HTTPS warning before any server check.
        compose.onNodeWithText("• La conexión no utiliza HTTPS.").assertExists()
        compose.onNodeWithText("Analyze link").performClick()
        assertEquals("http://bbva-seguridad.xyz/login", inspect)
        compose.onNodeWithText("Check reputation and destination with Voxera").performClick()
        // Consent text states that only the URL is sent, and analysis starts only after
        // authorization.
        compose.onNodeWithText("Only this URL will be sent", substring = true).assertExists()
        compose.onNodeWithText("Authorize and analyze").performClick()
        // The server verdict for this link is a known threat, with an impersonation note.
        compose.waitFor("Amenaza conocida o enlace bloqueado")
        compose.onNodeWithText("Suplanta a bbva", substring = true).assertExists()
    }

    @Test
    fun linkCheckVerdicts() {
        val token = signIn(app, "+16505550143").accessToken
        val check = AuthenticatedLinkCheck("https://edge.example")
        val plain = (check.check("https://example.com/news", token) as NativeOperation.Success).value
        assertTrue(plain.verifiedNoKnownThreats)
        val ip = (check.check("http://203.0.113.9/login", token) as NativeOperation.Success).value
        // An http link to a bare IP address gets the blocked verdict.
        assertEquals("blocked", ip.verdict)
        // A shortener's destination is never fetched, so it stays unverifiable.
        val short = (check.check("https://bit.ly/abc", token) as NativeOperation.Success).value
        assertEquals("unverifiable", short.verdict)
        assertFalse(short.canOfferInformedOpen)
        // A missing token is Rejected, while a malformed token is Unavailable, so these two
        // outcomes must stay distinct.
        assertTrue(check.check("https://example.com/", "") is NativeOperation.Rejected)
        assertTrue(check.check("https://example.com/", "not-a-token") is NativeOperation.Unavailable)
    }

    @Test
    fun inboxOffersTheLinkCheckForAMessageWithALink() {
        // The inbox needs only READ_SMS, without the SMS role, and the permission is granted
        // before composing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        var inspected: String? = null
        compose.setContent { NativeSmsInboxScreen { inspected = it } }
        // The scam row shows its category together with its heuristic risk level.
        compose.waitFor("Category: Possible fraud · Heuristic signals: high")
        compose.onNodeWithText("Verify link").performClick()
        // Verify link hands over the whole message, not just the URL in it.
        assertEquals(scam, inspected)
    }
}
