/*
 * Launches the real MainActivity through ActivityScenario and checks where the shell lands, using
 * an empty compose rule that attaches to whatever activity is showing. Each test starts with no
 * stored session and with the app's WorkManager installed. Teardown idles the main looper before
 * closing the backend. Session restore posts its result to the main thread, so the waits keep
 * idling the main looper, and each screen is identified by its heading node. The tests cover a
 * fresh install, a stored session with and without the guide done, shared text, notification
 * extras, and a language choice that survives recreation.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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

/** Where the real MainActivity lands, and how its shell moves between destinations. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() {
        backend = VoxeraHost.start()
        NativeQaSession.discard(context)
        useAppWorkManager(context)
    }
    @After fun stop() {
        shadowOf(Looper.getMainLooper()).idle()
        dropAppWorkManager()
        backend.close()
    }

    /**
     * setClass forces MainActivity as the target whatever intent is passed, so a share intent or
     * an intent with only extras still launches it.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java))

    /** Waits, running what the restore thread posts to the main thread, for a screen's title. */
    private fun awaitScreen(title: String) = compose.waitUntil(10_000) {
        // Idling on every poll delivers what the restore thread posted; without it the heading may
        // never appear.
        shadowOf(Looper.getMainLooper()).idle()
        // Requiring a heading avoids matching the same word on a navigation button, since "Chat"
        // and "SMS" are also tab labels.
        compose.onAllNodes(hasText(title) and isHeading()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun freshInstallStartsOnWelcome() {
        // With the session discarded in setup, the launch must land on the welcome screen.
        launch()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("Welcome to Voxera")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Get started").assertExists()
        compose.onNodeWithText("I already have an account").assertExists()
    }

    @Test
    fun storedSessionLandsOnTheGuideThenOnChat() {
        signIn(context, "+16505550202")
        // The guide is not yet done, so the first launch shows it. Closing that activity before
        // saving DONE lets the second launch read the new guide state.
        val first = launch()
        awaitScreen("Getting started")
        first.close()
        NativeFtueState.save(context, NativeFtueState.DONE)
        launch()
        awaitScreen("Chat")
    }

    /** Waits past the splash and the restore, until the launch rules have chosen the screen. */
    private fun awaitRestore() {
        // The restore-finished flag is polled while idling the main looper. The compose clock is
        // then advanced by 1 000 ms so timed transitions settle before the screen is checked.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); NativeQaSession.restoreFinished }
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
    }

    @Test
    fun sharedTextThatStartsTheAppStaysOnSms() {
        signIn(context, "+16505550202")
        NativeFtueState.save(context, NativeFtueState.DONE)
        // A share intent started from the launcher path must keep the app on SMS, with the shared
        // link shown there.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Your parcel: https://parcel.example/x"))
        awaitRestore()
        awaitScreen("SMS")
        compose.onNodeWithText("https://parcel.example/x").assertExists()
    }

    @Test
    fun familyAlertNotificationOpensTheAlertsWithBarsAfterAConversation() {
        signIn(context, "+16505550303")
        NativeFtueState.save(context, NativeFtueState.DONE)
        val scenario = launch(Intent().putExtra(NativeNotificationRoute.EXTRA_REPLY_CHAT, true))
        awaitRestore()
        // The reply extra opens a conversation, which has no heading node, so zero headings means
        // the conversation is showing.
        assertEquals(0, compose.onAllNodes(isHeading()).fetchSemanticsNodes().size)
        scenario.onActivity {
            // The new intent goes to the running activity, and its family-alerts extra must
            // replace the open conversation with the alerts screen.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent().putExtra(NativeNotificationRoute.EXTRA_OPEN_FAMILY_ALERTS, true))
        }
        awaitScreen("Family alerts")
    }

    @Test
    fun replyNotificationOpensTheConversationOnceInEachActivity() {
        signIn(context, "+16505550303")
        NativeFtueState.save(context, NativeFtueState.DONE)
        val reply = Intent().putExtra(NativeNotificationRoute.EXTRA_REPLY_CHAT, true)
        // use closes the scenario at the end of the block, so the next launch is a new activity.
        launch(Intent(reply)).use {
            awaitRestore()
            compose.onNodeWithText("Back").performClick()
            awaitScreen("Chat")
            // The conversation the user left stays closed when Chat is opened again.
            compose.onNodeWithText("SMS").performClick()
            awaitScreen("SMS")
            compose.onNodeWithText("Chat").performClick()
            compose.waitForIdle()
            // Chat still shows its heading after returning, which means the old reply extra did
            // not reopen the conversation.
            compose.onNode(hasText("Chat") and isHeading()).assertExists()
        }
        // A later activity's reply notification opens the conversation again.
        launch(Intent(reply))
        awaitRestore()
        // In the new activity the same reply extra opens the conversation again, shown by zero
        // headings.
        assertEquals(0, compose.onAllNodes(isHeading()).fetchSemanticsNodes().size)
    }

    @Test
    fun moreOpensSettingsWhereTheChosenLanguageIsKept() {
        // welcome_seen is set while no session exists, so the launch skips Welcome and lands on
        // Account.
        context.getSharedPreferences(NATIVE_UI_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("welcome_seen", true).commit()
        val scenario = launch()
        awaitScreen("Account")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        awaitScreen("Settings")
        // The same button toggles the location policy text: the first press shows it and the
        // second hides it.
        compose.onNodeWithText("Open Android permissions").performScrollTo().performClick()
        compose.onNodeWithText(NativeFtueText.text("en", "location_policy")).assertExists()
        compose.onNodeWithText("Open Android permissions").performScrollTo().performClick()
        compose.onNodeWithText(NativeFtueText.text("en", "location_policy")).assertDoesNotExist()
        compose.onNodeWithText("Español").performScrollTo().performClick()
        awaitScreen("Ajustes")
        // The chosen language is stored where background work resolves its locale.
        assertEquals("es", NativeBackgroundLocale.resolve(context))
        // Recreating the activity must keep Spanish, so the title is again Ajustes.
        scenario.recreate()
        awaitScreen("Ajustes")
    }
}
