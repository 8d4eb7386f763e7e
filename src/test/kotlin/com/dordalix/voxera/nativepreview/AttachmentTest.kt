package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    private lateinit var backend: VoxeraBackend
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val api by lazy { VoxeraApiGateway("https://edge-api.example") }

    @Before fun start() {
        backend = VoxeraHost.start()
        resetFileProviderRoots()
    }
    @After fun stop() = backend.close()

    /** Records a voice note as the microphone would fill it, and prepares it as the composer does. */
    private fun recordAndPrepare(session: VoxeraApiGateway.Session, audio: ByteArray): Pair<String, File> {
        val recorder = NativeAudioNoteRecorder(app)
        val file = recorder.start {}
        file.writeBytes(audio)
        val draft = mutableStateOf("")
        val status = mutableStateOf("")
        val sending = mutableStateOf(false)
        runBlocking {
            stopAudioNoteAndPrepare(recorder, app, mutableStateOf(true), session, this, sending, api, draft, "en", status)
        }
        assertFalse(sending.value)
        assertEquals(status.value, "Encrypted attachment prepared. Confirm sending to all devices.", status.value)
        return draft.value to file
    }

    private fun save(session: VoxeraApiGateway.Session, descriptor: NativeV3AttachmentDescriptor, target: File): String {
        val status = mutableStateOf("")
        runBlocking { saveAttachment(descriptor, mutableStateOf(false), api, session, app, Uri.fromFile(target), status) }
        return status.value
    }

    @Test
    fun voiceNoteIsEncryptedUploadedThenVerifiedAndSavedByThePeer() {
        val sender = signIn(app, "+16505550111")
        val audio = ByteArray(5000) { (it % 251).toByte() }
        val (wire, recorded) = recordAndPrepare(sender, audio)
        assertFalse(recorded.exists())
        val descriptor = NativeV3AttachmentCodec.parse(wire)!!
        assertEquals("audio/mp4", descriptor.mime)
        assertEquals(audio.size, descriptor.clearSize)

        val receiver = signIn(app, "+16505550112")
        val target = File(app.filesDir, "saved.m4a")
        assertEquals("Adjunto verificado y guardado.", save(receiver, descriptor, target))
        assertArrayEquals(audio, target.readBytes())
    }

    @Test
    fun changedCiphertextOrMissingBlobIsRefused() {
        val sender = signIn(app, "+16505550113")
        val first = NativeV3AttachmentCodec.parse(recordAndPrepare(sender, ByteArray(300) { 1 }).first)!!
        val second = NativeV3AttachmentCodec.parse(recordAndPrepare(sender, ByteArray(300) { 2 }).first)!!
        val receiver = signIn(app, "+16505550114")
        val target = File(app.filesDir, "refused.bin")
        // The store answers id 2's ciphertext for the first descriptor: same size, other bytes.
        val swapped = save(receiver, first.copy(id = second.id), target)
        assertTrue(swapped, swapped.startsWith("No se guardó el adjunto: "))
        assertFalse(target.exists())
        val missing = save(receiver, second.copy(id = "00000000-0000-0000-0000-000000000000"), target)
        assertEquals("No se guardó el adjunto: Voxera API HTTP 404 (attachment_not_found)", missing)
    }
}

/**
 * FileProvider keeps each authority's roots for the life of the process, and under Robolectric
 * every test gets another data folder in the same process: forget them between tests.
 */
fun resetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    synchronized(cache.get(null)) { (cache.get(null) as MutableMap<*, *>).clear() }
}
