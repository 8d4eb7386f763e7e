/*
 * Drives the chat and security screens in Compose under Robolectric, with a fresh backend for each
 * test. NativeQaSession.accept switches accounts while one composition stays on screen, and every
 * step waits for visible text instead of sleeping. The chat test sends from A's conversation,
 * flips a state variable to show B's inbox, refreshes, opens and reads the message, and captures
 * the action the Reply button returns. The security tests check one account's server-confirmed
 * identity, and a second sign-in on the same number that the first device approves by fingerprint.
 * Rule order applies pending snapshot changes before the activity rule starts.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    // State written outside any composition by an earlier test (NativeQaSession) is applied
    // before the activity starts, so Compose starts idle.
    @get:Rule(order = 0) val applied = object : ExternalResource() { override fun before() = Snapshot.sendApplyNotifications() }
    /**
     * Order 1 puts this rule inside the rule above, so the activity starts after the pending
     * changes are applied.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val accounts by lazy { ChatTestSupport(context) }
    private val phoneA = "+14155550101"
    private val phoneB = "+14155550202"

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    /**
     * Any node containing the text counts, and the wait fails after 20 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun conversationScreenSendsAndInboxSyncsReadsAndOffersActions() {
        val a = accounts.enrolled(phoneA)
        val b = accounts.enrolled(phoneB)
        accounts.connect(a, b, phoneB)

        // A's conversation with B, opened for B's number, sends a message.
        NativeQaSession.accept(context, a)
        // Snapshot state, so writing it swaps the screen inside the same activity and composition.
        var screen by mutableStateOf(0)
        // Written by the action callback of the inbox screen and read after the Reply click.
        var action: NativeChatComposeAction? = null
        compose.setContent {
            CompositionLocalProvider(LocalVoxeraLocale provides "en") {
                if (screen == 0) {
                    NativeV3InboxScreen(0L, phoneB, null, null, null, {}, {})
                } else {
                    NativeSealedInboxScreen({}, {}, {}, { _, _ -> }, { _, chosen -> action = chosen }, {})
                }
            }
        }
        // Typing waits until the screen reports the channel active, which connect has set up.
        waitFor("Aegis V3 encrypted channel active.")
        // The input is found by being editable and by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("Encrypted message")).performTextInput("Hola B")
        compose.onNodeWithText("Send encrypted").performClick()
        waitFor("Hola B")

        // B's chats: "sync now" brings the message, opening the conversation reads it.
        NativeQaSession.accept(context, b)
        // B is accepted before the screen flips, so the inbox opens as B.
        screen = 1
        waitFor("No new messages")
        compose.onNodeWithText("Refresh").performClick()
        // Before the refresh the inbox is empty; afterwards it shows the one unread message.
        waitFor("Unread (1)")
        // onFirst picks one node when several carry the message text.
        compose.onAllNodes(hasText("Hola B")).onFirst().performClick()
        waitFor("Reply in encrypted chat")
        // Read state is checked in B's stored conversations, not on screen, until the unread count
        // drops to zero.
        compose.waitUntil(20_000) {
            runBlocking { loadConversationItems(context, b, "en") }.getOrThrow().single().unread == 0
        }
        compose.onNodeWithText("Reply").performClick()
        compose.waitForIdle()
        // The Reply button hands back a REPLY action that carries the original message text.
        assertEquals(NativeChatEventWire.Kind.REPLY, action?.kind)
        assertEquals("Hola B", action?.originalText)
    }

    @Test
    fun securityScreenShowsTheIdentityConfirmedByTheServer() {
        val a = accounts.enrolled(phoneA)
        NativeQaSession.accept(context, a)
        compose.setContent {
            CompositionLocalProvider(LocalVoxeraLocale provides "en") { NativeSecurityScreen() }
        }
        waitFor("Aegis V3 identity is active and confirmed by the server.")
        // Besides the status line, the screen must show the package name, the active state and at
        // least one Yes.
        compose.onNodeWithText("com.dordalix.voxera").assertExists()
        compose.onNodeWithText("active").assertExists()
        assertTrue(compose.onAllNodes(hasText("Yes", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun securityScreenOfAnActiveDeviceApprovesThePendingOneByItsFingerprint() {
        val first = accounts.enrolled(phoneB)
        // The second sign-in uses the same number without enrolling, so the screen lists it as
        // device 2 awaiting approval.
        val second = signIn(context, phoneB)
        compose.setContent {
            CompositionLocalProvider(LocalVoxeraLocale provides "en") { NativeSecurityScreen() }
        }
        // The pending installation shows its number and its identity's full fingerprint.
        waitFor("approve device 2 from an active device")
        val identity = AegisV3IdentityStore(context).loadExisting(second.userId, 2)
        // The expected fingerprint is the SHA-256 form of device 2's locally stored public
        // identity key.
        val fingerprint = AegisV3IdentityFingerprint.sha256(identity.identityPublic)
        compose.onNodeWithText(fingerprint).assertExists()

        // The active one approves it: a wrong fingerprint is refused, the one read out is signed.
        NativeQaSession.accept(context, first)
        waitFor("active and confirmed")
        compose.onNode(hasSetTextAction() and hasText("Number of the device to approve")).performTextInput("2")
        val typed = compose.onNode(hasSetTextAction() and hasText("Fingerprint of the new device"))
        // A fingerprint of a different key must be refused.
        typed.performTextInput(AegisV3IdentityFingerprint.sha256(ByteArray(32) { 7 }))
        // The button is scrolled into view before the click, since the form can push it off
        // screen.
        compose.onNodeWithText("Approve").performScrollTo().performClick()
        waitFor("huella no coincide")
        // Replacement clears the wrong fingerprint rather than appending to it.
        typed.performTextReplacement(fingerprint)
        compose.onNodeWithText("Approve").performScrollTo().performClick()
        waitFor("Device 2 approved.")

        // Clicked once the check that the switch starts is done: nothing then runs off the main thread.
        NativeQaSession.accept(context, second)
        compose.waitForIdle()
        // The click waits until the button is enabled, so it comes only after the check started by
        // the account switch.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Verify identity with server") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Verify identity with server").performScrollTo().performClick()
        compose.waitForIdle()
        waitFor("Aegis V3 identity is active and confirmed by the server.")
    }
}
