/*
 * Tests encrypted conversation backups by calling the backup screen's functions directly, with
 * Compose state objects standing in for the screen. Each test builds a two-account conversation
 * over the in-process backend. It exports that conversation for one peer to a content Uri backed
 * by a temp file, then opens the archive either read-only or for import. The first test wipes app
 * files and Keystore keys to imitate a reinstall, signs the same phone in again and restores the
 * history. The second checks that a wrong password, another account, one flipped byte, or a peer
 * without a confirmed session each yields a failure status. NativeQaSession must hold the right
 * account before each export or open.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 50 and 51: encrypted conversation backups, through the functions the backup screen calls. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Used for every export, and for every open unless a test passes another password.
     */
    private val password = "correct horse battery"

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    /** Two accounts that have exchanged "hola" (a → b) and "qué tal" (b → a). */
    private fun conversation(phoneA: String, phoneB: String): Pair<VoxeraApiGateway.Session, VoxeraApiGateway.Session> = runBlocking {
        // Both accounts sign in and enroll a device before any handshake, so each has a device and
        // identity key that discovery can return.
        val a = signIn(context, phoneA).also { enrollDevice(context, it) }
        val b = signIn(context, phoneB).also { enrollDevice(context, it) }
        // Makes s the current session and runs one background sync for it, which processes
        // whatever is waiting for that device.
        fun sync(s: VoxeraApiGateway.Session) { NativeQaSession.accept(context, s); AegisV3BackgroundSync.run(context) }
        suspend fun recipient(from: VoxeraApiGateway.Session, phone: String): ChatRecipient {
            // The cast fails the test if discovery did not succeed; only the first recipient row
            // and its first device are used.
            val found = (discoverSearchedRecipients(VoxeraApiGateway("https://edge.example"), from, phone) as NativeOperation.Success).value
            val row = found.getJSONArray("recipients").getJSONObject(0)
            val device = row.getJSONArray("devices").getJSONObject(0)
            return ChatRecipient(phone, row.getString("userId"), listOf(ChatDevice(device.getInt("deviceId"), device.getString("identityKey"))))
        }
        NativeQaSession.accept(context, a)
        val toB = recipient(a, phoneB)
        // A begins the handshake with B's device. The syncs then alternate B, A, B, so each side
        // handles the other's handshake messages in turn before any chat message is sent.
        AegisV3StagingHandshakeCoordinator(context, b.deviceId, b.userId, toB.devices[0].identity).begin(a, b.deviceId)
        sync(b); sync(a); sync(b)
        // The last sync left B as the current session, so A is made current again before it sends.
        NativeQaSession.accept(context, a)
        assertTrue(sendOutgoingToRecipient(context, a, toB, "hola") is NativeOperation.Success)
        sync(b)
        // B replies only after syncing, so the reply follows A's "hola" on the confirmed session.
        assertTrue(sendOutgoingToRecipient(context, b, recipient(b, phoneA), "qué tal") is NativeOperation.Success)
        sync(a)
        a to b
    }

    /**
     * Exports owner's conversation with one peer to uri and returns the final status text;
     * NativeQaSession is set to owner first.
     */
    private fun export(owner: VoxeraApiGateway.Session, peer: String, uri: Uri, pass: String = password): String {
        NativeQaSession.accept(context, owner)
        val status = mutableStateOf("")
        val request = BackupExportRequest(owner.userId, owner.deviceId, setOf(peer), "one", pass.toCharArray())
        runBlocking { runBackupExport(request, context, uri, "en", status, mutableStateOf(true)) }
        return status.value
    }

    /**
     * Snapshot of the three state values after an open: status text, decrypted peers, and ids of
     * restored copies.
     */
    private class Opened(val status: String, val archive: List<BackupArchivePeer>, val restored: List<String>)

    /**
     * With import set to false the archive is only decrypted into archive; with true, a stored
     * copy is also made and its id appears in restored.
     */
    private fun open(session: VoxeraApiGateway.Session, uri: Uri, pass: String, import: Boolean): Opened {
        val archive = mutableStateOf<List<BackupArchivePeer>>(emptyList())
        val restored = mutableStateOf<List<String>>(emptyList())
        val status = mutableStateOf("")
        runBlocking {
            openBackupArchive(pass.toCharArray(), session, context, uri, import, archive, mutableStateOf(null), restored, "en", status, mutableStateOf(true))
        }
        return Opened(status.value, archive.value, restored.value)
    }

    /** A document Uri as the Storage Access Framework returns it, backed by a file. */
    private fun document(file: File): Uri {
        // The path part is the URL-encoded form of primary:Download/ followed by the file name.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F${file.name}")
        val resolver = shadowOf(context.contentResolver)
        // The resolver shadow serves both reads and writes for this Uri from the same file, so the
        // export and later opens meet in one place.
        resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /** What a reinstall leaves: no app files and no Keystore keys. */
    private fun freshInstall() {
        // Deleting shared_prefs under the data directory removes the app's preferences along with
        // its files.
        listOf(context.noBackupFilesDir, context.filesDir, File(context.applicationInfo.dataDir, "shared_prefs")).forEach { it.deleteRecursively() }
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Every alias in the Android Keystore is deleted, so no key the app created there
        // survives.
        keys.aliases().toList().forEach(keys::deleteEntry)
    }

    @Test
    fun exportedBackupOpensAndRestoresOnAFreshInstall() {
        val (a, b) = conversation("+14155550401", "+14155550402")
        // deleteOnExit removes the temp file when the JVM ends.
        val file = File.createTempFile("Voxera-Backup-", ".vxb").apply { deleteOnExit() }
        val uri = document(file)
        assertEquals(backupText("en", "backup_saved"), export(a, b.userId, uri))
        // ISO_8859_1 maps each byte to exactly one char, so any plaintext "hola" in the file would
        // show up as a substring; its absence shows the body is not stored in clear.
        assertTrue(!String(file.readBytes(), Charsets.ISO_8859_1).contains("hola"))

        val viewed = open(a, uri, password, import = false)
        assertEquals(backupText("en", "readonly_opened"), viewed.status)
        // own is true only for A's message, because the backup was exported by A.
        assertEquals(setOf("hola" to true, "qué tal" to false), viewed.archive.single().messages.map { it.body to it.own }.toSet())
        assertTrue(viewed.restored.isEmpty())

        freshInstall()
        val again = signIn(context, "+14155550401")
        // The same phone signs in to the same user id, which the backup must match in order to
        // open.
        assertEquals(a.userId, again.userId)
        // Nothing is restored yet after the wipe, so the first import starts from an empty list.
        assertTrue(listRestoredIds(context, again.userId).getOrThrow().isEmpty())
        val restored = open(again, uri, password, import = true)
        assertEquals(backupText("en", "history_restored"), restored.status)
        val id = restored.restored.single()

        // The restored history is listed again and reopens from the list.
        assertEquals(listOf(id), listRestoredIds(context, again.userId).getOrThrow())
        val archive = mutableStateOf<List<BackupArchivePeer>>(emptyList())
        val status = mutableStateOf("")
        // Reopens the stored copy by its id alone; the backup file and password are not given
        // again.
        runBlocking { restoreArchive(again, context, id, archive, mutableStateOf(null), "en", status, mutableStateOf(true)) }
        assertEquals(backupText("en", "restored_opened"), status.value)
        // The archive is keyed by the peer's user id, which here is B's.
        assertEquals(b.userId, archive.value.single().user)
        assertEquals(setOf("hola", "qué tal"), archive.value.single().messages.map { it.body }.toSet())
    }

    @Test
    fun wrongPasswordOtherAccountOrDamagedFileIsRefused() {
        val (a, b) = conversation("+14155550411", "+14155550412")
        val file = File.createTempFile("Voxera-Backup-", ".vxb").apply { deleteOnExit() }
        val uri = document(file)
        assertEquals(backupText("en", "backup_saved"), export(a, b.userId, uri))
        val invalid = backupText("en", "archive_invalid")

        // The import is attempted with a wrong password, and it leaves both the archive and the
        // restored list empty.
        val wrong = open(a, uri, "wrong password!", import = true)
        assertEquals(invalid, wrong.status)
        assertTrue(wrong.archive.isEmpty() && wrong.restored.isEmpty())
        // The right password, but the backup belongs to another account.
        NativeQaSession.accept(context, b)
        assertEquals(invalid, open(b, uri, password, import = true).status)
        // One changed byte fails the authentication tag.
        val damaged = file.readBytes().also { it[it.size - 20] = (it[it.size - 20].toInt() xor 1).toByte() }
        file.writeBytes(damaged)
        NativeQaSession.accept(context, a)
        assertEquals(invalid, open(a, uri, password, import = true).status)
        // None of the refused imports left a restored copy behind.
        assertTrue(listRestoredIds(context, a.userId).getOrThrow().isEmpty())
        // A peer without a confirmed session cannot be exported.
        assertEquals(backupText("en", "backup_failed"), export(a, "00000000-0000-4000-8000-000000000000", uri))
    }
}
