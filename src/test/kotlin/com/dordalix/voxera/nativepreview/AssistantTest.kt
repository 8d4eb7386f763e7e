/*
 * Drives the assistant screen under Robolectric, with a fresh in-process backend for each test and
 * a free account signed in through the shared signIn helper. The screen's plan check must first
 * settle on scam analysis. A suspicious message is then submitted and the test waits for a risk
 * verdict. Next it switches to assistant mode and checks that the prompt is disabled. Finally it
 * calls the gateway directly with the same session, to show that the server also refuses assistant
 * use for an account without a plan.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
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

/** Jobs 52-53: the assistant screen for an account without a plan. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * The rule launches a bare ComponentActivity; each test sets the screen under test as its
     * content.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    /**
     * A getter, so every read returns the application context of the test that is running now.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Looks up the English UI string for a key, so the waits and assertions follow the screen's
     * own wording.
     */
    private fun text(key: String) = NativeAssistantText.text("en", key)

    /**
     * A new backend per test keeps accounts and plans from leaking from one test into another.
     */
    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    @Test
    fun freeAccountGetsScamAnalysisAndIsRefusedTheAssistant() {
        // Signing in before setContent lets the screen's plan check see this account on its first
        // run.
        val session = signIn(context, "+16505550101")
        compose.setContent { NativeAssistantScreen() }
        // The plan check leaves a free account in scam analysis.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text("prompt_scam"))).fetchSemanticsNodes().isNotEmpty() }
        // The message combines urgency, a request for a verification code and a link, so the
        // analysis is expected to come back as high risk.
        compose.onNode(hasSetTextAction()).performTextInput("URGENTE: tu cuenta fue bloqueada, envía tu código de verificación aquí https://banco-seguro.example")
        // onNode requires exactly one toggleable node on screen; it is flipped before the analysis
        // is requested.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText(text("safe_analysis")).performScrollTo().performClick()
        // waitUntil throws after 10 seconds if no node contains "High risk".
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("High risk", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text("status_received")).assertExists()

        // The assistant mode stays closed: the screen disables the prompt, and the server refuses it.
        compose.onNodeWithText(text("mode_assistant")).performScrollTo().performClick()
        compose.onNode(hasText(text("prompt_assistant"), substring = true)).assertIsNotEnabled()
        // Calls the server directly, going around the disabled prompt, so the refusal is shown to
        // come from the server as well as from the screen.
        val refused = VoxeraApiGateway("https://assistant-api.example")
            .assistant(session.accessToken, NativeAssistantMode.ASSISTANT, "¿Qué tiempo hará mañana?", true, "es")
        // The cast throws ClassCastException, failing the test, if the server returned anything
        // other than a rejection.
        assertEquals(
            "El asistente requiere una suscripción Premium o Business activa.",
            NativeAssistantPolicy.friendlyError((refused as NativeOperation.Rejected).reason),
        )
    }
}
