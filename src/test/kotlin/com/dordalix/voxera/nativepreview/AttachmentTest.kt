/*
 * Tests encrypted attachments end to end under Robolectric. The first test drives the conversation
 * screen for two accounts in turn. Account A picks a photo through a faked document picker, and
 * the screen encrypts, uploads and sends it. Account B then opens the conversation and saves the
 * image to a file, and the test compares its bytes with the original. The second test calls
 * prepareEncryptedAttachment and saveAttachment directly, showing that a descriptor pointing at
 * another attachment's ciphertext, or at a missing id, is refused and writes nothing.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    /**
     * The rule's activity is what the screen starts pickers from, and its shadow records those
     * requests for answerNextActivity.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val app get() = compose.activity.application
    /**
     * Lazy, so the gateway is built only when prepared or save first needs it, after start has
     * brought up the backend.
     */
    private val api by lazy { VoxeraApiGateway("https://messaging-gateway.example") }

    @Before fun start() {
        backend = VoxeraHost.start()
        // Runs after the backend starts and before any test turns a file into a document Uri.
        resetFileProviderRoots()
    }
    @After fun stop() = closeHost(backend)

    /** A file as a document provider hands it out: a content URI with its name and type. */
    private fun document(name: String, bytes: ByteArray): Uri =
        app.mediaNoteUri(File(app.cacheDir, "media-notes").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) })

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the activity the screen started for a result, as the picker or the file creator would. */
    private fun answerNextActivity(result: Uri) {
        // nextStartedActivityForResult consumes the pending request, so each call answers exactly
        // one started activity; if none was started, it is null and the next line throws.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(result))
    }

    @Test
    fun photoSentFromTheConversationIsVerifiedAndSavedByThePeer() {
        // Robolectric's MimeTypeMap starts with no mappings; registering jpg lets the picked file
        // be typed image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val phoneA = "+16505550111"
        val phoneB = "+16505550112"
        val a = enrolledAccount(app, phoneA)
        val b = enrolledAccount(app, phoneB)
        connectAccounts(app, a, b, phoneB)
        // Holds the peer phone whose conversation is composed; null removes the screen entirely.
        val shown = mutableStateOf<String?>(null)
        compose.setContent {
            // key(peerPhone) rebuilds the screen when the peer changes, so nothing from A's view
            // of B carries over into B's view of A.
            shown.value?.let { peerPhone -> key(peerPhone) { NativeV3InboxScreen(0L, peerPhone, null, null, null, {}, {}) } }
        }

        // A picks a photo; it is encrypted, uploaded and left in the composer until A sends it.
        val photo = ByteArray(40_000) { (it * 31).toByte() }
        // The current session is switched to A before the conversation is shown, since the screen
        // acts as whichever account is current.
        NativeQaSession.accept(app, a)
        shown.value = phoneB
        waitForText(NativeV3InboxText.status("en", V3_STATUS_ACTIVE))
        compose.onNodeWithText("Attach photo, video, document or audio").performClick()
        answerNextActivity(document("beach.jpg", photo))
        waitForText("Encrypted attachment prepared. Confirm sending to all devices.")
        compose.onNodeWithText("Send encrypted").performClick()
        waitForText("Encrypted image")
        // Clearing the screen and waiting for idle lets A's view leave composition before the
        // session changes to B.
        shown.value = null
        compose.waitForIdle()

        // B sees the image in the conversation and saves it: downloaded, checked, decrypted.
        NativeQaSession.accept(app, b)
        shown.value = phoneA
        waitForText("Encrypted image")
        compose.onNodeWithText("Verify and save").performClick()
        // The save target is a plain file, and its Uri is given back as the file creator's result.
        val target = File(app.filesDir, "beach.jpg")
        answerNextActivity(Uri.fromFile(target))
        waitForText("Attachment verified and saved.")
        // Byte-for-byte equality shows that the download decrypted back to the original 40,000
        // bytes.
        assertArrayEquals(photo, target.readBytes())
        // The screen's loops end before the backend closes.
        shown.value = null
        compose.waitForIdle()
    }

    /**
     * Runs the composer's preparation under runBlocking, using that scope, and then parses the
     * descriptor it left in the draft; the !! fails the test if the draft is not a descriptor.
     */
    private fun prepared(session: VoxeraApiGateway.Session, name: String, bytes: ByteArray): NativeV3AttachmentDescriptor {
        val draft = mutableStateOf("")
        runBlocking {
            prepareEncryptedAttachment(session, this, mutableStateOf(false), app, api, draft, "en", mutableStateOf(""), document(name, bytes), null, null) {}
        }
        return NativeV3AttachmentCodec.parse(draft.value)!!
    }

    /**
     * Returns whatever status text saveAttachment left, whether that is success or refusal.
     */
    private fun save(session: VoxeraApiGateway.Session, descriptor: NativeV3AttachmentDescriptor, target: File): String {
        val status = mutableStateOf("")
        runBlocking { saveAttachment(descriptor, mutableStateOf(false), api, session, app, Uri.fromFile(target), status) }
        return status.value
    }

    @Test
    fun changedCiphertextOrMissingBlobIsRefused() {
        val sender = signIn(app, "+16505550113")
        // Both files are 300 bytes, so the swapped ciphertext has the same length and only its
        // content differs.
        val first = prepared(sender, "one.bin", ByteArray(300) { 1 })
        val second = prepared(sender, "two.bin", ByteArray(300) { 2 })
        val receiver = signIn(app, "+16505550114")
        val target = File(app.filesDir, "refused.bin")
        // The store answers id 2's ciphertext for the first descriptor: same size, other bytes.
        val swapped = save(receiver, first.copy(id = second.id), target)
        // The status is also passed as the failure message, so a wrong result shows its text.
        assertTrue(swapped, swapped.startsWith("No se guardó el adjunto: "))
        // A refused save leaves no file behind at the target.
        assertFalse(target.exists())
        val missing = save(receiver, second.copy(id = "00000000-0000-0000-0000-000000000000"), target)
        // The server's 404 attachment_not_found error is carried into the status after the Spanish
        // prefix.
        assertEquals("No se guardó el adjunto: Voxera API HTTP 404 (attachment_not_found)", missing)
        compose.waitForIdle()
    }
}
