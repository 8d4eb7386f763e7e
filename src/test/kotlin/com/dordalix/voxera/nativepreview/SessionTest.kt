package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionTest {
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = backend.close()

    private fun idToken(phone: String) = "fbstub." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(JSONObject().put("uid", "u").put("phone", phone).toString().toByteArray())

    @Test
    fun storedSessionIsRestoredAndRefreshedNearExpiry() {
        val gateway = VoxeraApiGateway("https://edge-api.example")
        val signed = gateway.signInWithFirebaseInstallation(idToken("+16505550101"), UUID.randomUUID().toString())
            as NativeOperation.Success
        // A session with under two minutes left is refreshed on restore.
        NativeQaSession.accept(context, signed.value.copy(expiresIn = 60))
        val restored = runBlocking { restoreSession(context) }!!
        assertEquals(signed.value.userId, restored.userId)
        assertNotEquals(signed.value.accessToken, restored.accessToken)
        NativeQaSession.discard(context)
        assertNull(runBlocking { restoreSession(context) })
    }
}
