package com.dordalix.voxera.nativepreview

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import android.os.Looper

/** Sign-in with a phone number and its code, and sign-out, through the real NativeAuthScreen. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = compose.activity.applicationContext

    @Before fun start() {
        backend = VoxeraHost.start()
        NativeQaSession.discard(context)
    }
    @After fun stop() {
        idle()
        backend.close()
    }

    /** Runs what the background threads posted to the main thread. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun signInWithTheSentCodeOnlyThenSignOut() {
        compose.setContent { NativeAuthScreen() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("650 555 0101")
        compose.onNodeWithText("Send code").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        val code = ShadowLog.getLogsForTag("VoxeraAuthStandIn").last().msg
            .removePrefix("Verification code for +16505550101: ")
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        // A wrong code is refused by Firebase and no session comes of it.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(wrong)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Retry code").fetchSemanticsNodes().isNotEmpty() }
        assertNull(NativeQaSession.value)

        // The code that was sent signs in with the backend.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        compose.waitUntil(10_000) { idle(); NativeQaSession.value != null }
        val account = backend.accounts.byPhone("+16505550101")!!
        assertEquals(account.userId, NativeQaSession.value!!.userId)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sign out").fetchSemanticsNodes().isNotEmpty() }

        // Sign-out forgets the session, signs out of Firebase and unbinds the device's push token.
        val device = backend.accounts.byAccessToken(NativeQaSession.value!!.accessToken)!!
        device.pushToken = "fcm-token-of-this-device"
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        assertNull(NativeQaSession.value)
        assertNull(FirebaseAuth.getInstance(NativePushRegistration.ensureDefault(context)!!).currentUser)
        compose.waitUntil(5_000) { idle(); device.pushToken == null }
    }
}
