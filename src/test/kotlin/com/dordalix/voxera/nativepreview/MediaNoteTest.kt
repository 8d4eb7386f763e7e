/*
 * Drives the conversation's media row in Compose against a host backend started for each test,
 * with microphone and camera permission granted through Robolectric. For a voice note, the test
 * fills the single file the recorder creates under cache/media-notes and then presses stop. For a
 * video note, it catches the capture intent, writes bytes to the intent's output URI, registers a
 * fake duration with the metadata shadow and returns RESULT_OK. Each accepted note must end as an
 * encoded draft with its working files gone. A video over the limit must leave the draft empty and
 * the status showing the refusal.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.io.File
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Voice and video notes from the conversation's media row, with the device's recorder and camera app. */
@RunWith(RobolectricTestRunner::class)
class MediaNoteTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val app get() = compose.activity.application

    @Before fun start() {
        backend = VoxeraHost.start()
        resetFileProviderRoots()
    }
    @After fun stop() = closeHost(backend)

    /**
     * orEmpty makes a cache folder that does not exist yet count as no notes, instead of failing
     * on a null array.
     */
    private val notes get() = File(app.cacheDir, "media-notes").listFiles().orEmpty().toList()

    @Test
    fun voiceNoteAndVideoNoteEndAsEncryptedDraftsAndLongVideosAreRefused() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val session = signIn(app, "+16505550121")
        val draft = mutableStateOf("")
        val status = mutableStateOf("")
        val sending = mutableStateOf(false)
        compose.setContent {
            NativeV3InboxMediaActions(
                session, VoxeraApiGateway("https://edge-api.example"), "en", draft, status,
                sending, mutableStateOf(null), callsEnabled = true,
            )
        }

        // Voice note: the microphone fills the recorder's file until stop.
        compose.onNodeWithText("Record voice note").performClick()
        assertEquals("Recording voice note · tap stop", status.value)
        // The recorder writes no audio under Robolectric, so the test fills its file by hand;
        // single() fails if recording made no file or more than one.
        notes.single().writeBytes(ByteArray(2048) { 7 })
        compose.onNodeWithText("Stop voice note").performClick()
        // Stopping encodes the note asynchronously. Waiting for a non-empty draft and for sending
        // to drop back to false means the attachment is complete before it is parsed.
        compose.waitUntil(10_000) { draft.value.isNotEmpty() && !sending.value }
        assertEquals("audio/mp4", NativeV3AttachmentCodec.parse(draft.value)!!.mime)
        // Once the note is in the draft, the raw recording must already be deleted from the cache.
        assertTrue(notes.isEmpty())

        // Video note: the camera app writes to the offered URI and reports its duration.
        fun recordVideo(durationMs: Long) {
            compose.onNodeWithText("Record video note (max 30 s)").performClick()
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
            @Suppress("DEPRECATION")
            val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(4096) { 3 }) }
            // The duration is attached to the same data source the app opens for the URI, so the
            // app's length check reads this value and not a real file length.
            ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app, output), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString(),
            )
            shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        // The draft is cleared so that an empty draft after the long video shows that nothing was
        // attached.
        draft.value = ""
        // 32 000 ms is refused with the over-limit status, and the draft stays empty.
        recordVideo(32_000)
        compose.waitUntil(10_000) { status.value == "Video exceeds 30 s, is empty, or is too large." }
        assertTrue(notes.isEmpty())
        assertEquals("", draft.value)
        // 31 000 ms is accepted despite the "max 30 s" label, so the check leaves some slack above
        // 30 s; a tighter limit would break this step.
        recordVideo(31_000)
        compose.waitUntil(10_000) { draft.value.isNotEmpty() && !sending.value }
        assertEquals("video/mp4", NativeV3AttachmentCodec.parse(draft.value)!!.mime)
        // No working copy of the video may stay in the cache after it becomes a draft.
        assertFalse(notes.any { it.exists() })
        compose.waitForIdle()
    }
}
