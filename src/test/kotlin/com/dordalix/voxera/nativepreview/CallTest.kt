package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A call between two accounts from their conversation screens. The WebView has no engine here, so
 * the test plays the call page: it finishes the page load and reports the local description
 * through the page's VoxeraNative bridge, as the page script does.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val app get() = compose.activity.application
    private val phoneA = "+14155550131"
    private val phoneB = "+14155550132"
    private val offerSdp = "v=0\r\no=- 4611731400430051336 2 IN IP4 host.invalid\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
    private val answerSdp = "v=0\r\no=- 5523123467771234567 2 IN IP4 host.invalid\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The call page as the WebView would run it: loaded, then reporting its local description. */
    private fun playCallPage(type: String, sdp: String): String {
        compose.waitUntil(10_000) { compose.activity.window.decorView.descendants<WebView>().isNotEmpty() }
        val webView = compose.activity.window.decorView.descendants<WebView>().single()
        assertEquals("https://voxera.local/", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://voxera.local/")
        val started = shadowOf(webView).lastEvaluatedJavascript
        val bridge = shadowOf(webView).getJavascriptInterface("VoxeraNative")
        bridge.javaClass.getMethod("onLocalDescription", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, type, sdp)
        return started
    }

    @Test
    fun offerReachesThePeerAsACallPacketInTheHistoryAndIsAnswered() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = enrolledAccount(app, phoneA)
        val b = enrolledAccount(app, phoneB)
        val toB = connectAccounts(app, a, b, phoneB)
        val shown = mutableStateOf<String?>(null)
        compose.setContent {
            shown.value?.let { peerPhone -> key(peerPhone) { NativeV3InboxScreen(0L, peerPhone, null, null, null, {}, {}) } }
        }

        // A calls B from the conversation.
        NativeQaSession.accept(app, a)
        shown.value = phoneB
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("Voice call").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Voice call").performClick()
        assertEquals("window.voxeraStart(\"audio\", null);", playCallPage("offer", offerSdp))
        waitForText("Calling…")
        // The caller's poll sets the audio up for the call.
        compose.waitUntil(10_000) { app.getSystemService(AudioManager::class.java)!!.mode == AudioManager.MODE_IN_COMMUNICATION }
        shown.value = null
        compose.waitForIdle()

        // B's conversation shows the incoming call; its history holds A's offer as a call packet.
        NativeQaSession.accept(app, b)
        shown.value = phoneA
        waitForText("Incoming voice call")
        val toA = ChatRecipient(phoneA, a.userId, listOf(ChatDevice(a.deviceId, "")))
        val offer = runBlocking { readRecipientChatHistory(app, b, toA) }.filterNot { it.outgoing }
            .mapNotNull { NativeCallWire.parse(it.text) }.single()
        assertEquals(listOf("offer", "audio", offerSdp), listOf(offer.kind, offer.media, offer.sdp))

        // B answers: its page starts with A's offer, and its answer goes back before B hangs up.
        compose.onNodeWithText("Answer").performClick()
        assertEquals("window.voxeraStart(\"audio\", ${JSONObject.quote(offerSdp)});", playCallPage("answer", answerSdp))
        waitForText("Calling…")
        compose.onNodeWithContentDescription("Hang up").performClick()
        waitForText("Incoming voice call")
        shown.value = null
        compose.waitForIdle()

        // A receives B's answer and hang-up for the same call.
        NativeQaSession.accept(app, a)
        assertTrue(AegisV3BackgroundSync.run(app) is NativeOperation.Success)
        val replies = runBlocking { readRecipientChatHistory(app, a, toB) }.filterNot { it.outgoing }
            .mapNotNull { NativeCallWire.parse(it.text) }
        assertEquals(listOf("answer" to answerSdp, "end" to null), replies.map { it.kind to it.sdp })
        assertEquals(setOf(offer.id), replies.map { it.id }.toSet())
        // Applies the session state written above before the next Compose test of this sandbox.
        compose.waitForIdle()
    }
}
