package com.dordalix.voxera.nativepreview

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() {
        // Runs what Compose posted for the session state written here, so later Compose tests in
        // this sandbox still get their state changes applied.
        shadowOf(Looper.getMainLooper()).idle()
        backend.close()
    }

    @Test
    fun storedSessionIsRestoredAndRefreshedNearExpiry() {
        val signed = signIn(context, "+16505550101")
        // A session with under two minutes left is refreshed on restore.
        NativeQaSession.accept(context, signed.copy(expiresIn = 60))
        val restored = runBlocking { restoreSession(context) }!!
        assertEquals(signed.userId, restored.userId)
        assertNotEquals(signed.accessToken, restored.accessToken)
        NativeQaSession.discard(context)
        assertNull(runBlocking { restoreSession(context) })
    }
}
