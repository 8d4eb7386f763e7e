/*
 * Runs end-to-end messaging between phone-number accounts against a backend started fresh for each
 * test. The accounts share one Robolectric app sandbox, and NativeQaSession.accept chooses which
 * account the app code acts as. ChatTestSupport enrolls accounts, connects them through discovery
 * and the handshake passes, and runs background sync passes; each sync leaves the synced account
 * active, so the tests accept an account again before acting as it. The tests cover four paths: a
 * message and its reply, a forged relay packet injected through AegisState, a worker driven by
 * WorkManager over a simulated network, and AegisV3HandshakeStore used directly.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dordalix.voxera.backend.AegisState
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

/** Two accounts of one backend replacement, switched with NativeQaSession.accept in one app sandbox. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    /**
     * Set before each test and closed after it, so no test sees relay queues from an earlier one.
     */
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use builds a new gateway; it points at the same host ChatTestSupport uses.
     */
    private val api get() = VoxeraApiGateway("https://messaging-gateway.example")
    private val phoneA = "+14155550101"
    private val phoneB = "+14155550202"

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() {
        // Runs what Compose posted for the session state written here, so later Compose tests in
        // this sandbox still get their state changes applied.
        shadowOf(Looper.getMainLooper()).idle()
        // Closed only after the looper is idle, so tasks posted during the test run while the
        // backend still answers.
        backend.close()
    }

    /**
     * Built on first use and then kept for the rest of this test instance.
     */
    private val accounts by lazy { ChatTestSupport(context) }
    private fun enrolled(phone: String) = accounts.enrolled(phone)
    private fun sync(session: VoxeraApiGateway.Session) = accounts.sync(session)
    /**
     * A always searches for phoneB, so b must be the account enrolled with that number.
     */
    private fun connect(a: VoxeraApiGateway.Session, b: VoxeraApiGateway.Session) = accounts.connect(a, b, phoneB)

    @Test
    fun twoAccountsFindEachOtherAndExchangeMessages() = runBlocking {
        val a = enrolled(phoneA)
        val b = enrolled(phoneB)
        val toB = connect(a, b)
        // Unknown numbers find nobody.
        assertEquals(NativeOperation.Success(null), discoverRecipient(api, a, "+14155550999"))

        // connect ended with a sync pass as B, which left B active, so A is accepted before
        // sending.
        NativeQaSession.accept(context, a)
        // A null compose action sends a plain message rather than a reply.
        assertTrue(sendComposed(context, a, toB, "Hola B", null) is NativeOperation.Success)

        // B's inbox lists A's conversation as unread; B reads it and replies to the message.
        assertTrue(sync(b) is NativeOperation.Success)
        // single() also asserts that B has exactly one conversation.
        val inbox = loadConversationItems(context, b, "en").getOrThrow().single()
        assertEquals(a.userId, inbox.userId)
        assertEquals(1, inbox.unread)
        assertEquals("Hola B", inbox.preview)
        // The unread queue ids come from the loaded item, and the reload below must then show zero
        // unread.
        assertTrue(markConversationReadIfCurrent(b, context, inbox, inbox.unreadQueueIds))
        assertEquals(0, loadConversationItems(context, b, "en").getOrThrow().single().unread)
        // Success(null) means nobody has the number, as the check above shows, so !! asserts that
        // A is found.
        val toA = (discoverRecipient(api, b, phoneA) as NativeOperation.Success).value!!
        // Here the result is Success(true) at once, because connect already confirmed the session;
        // in connect the first call returns Success(false) after it sends the hello.
        assertEquals(NativeOperation.Success(true), secureRecipient(context, b, toA))
        val original = inbox.messages.single()
        // The reply carries the original's id and text as B received them.
        val reply = NativeChatComposeAction(NativeChatEventWire.Kind.REPLY, original.id, original.text)
        assertTrue(sendComposed(context, b, toA, "Hola A", reply) is NativeOperation.Success)

        // A receives the reply in the open conversation, bound to its own message.
        NativeQaSession.accept(context, a)
        // Holders that refreshConversation fills the way a screen's state would be filled.
        val messages = mutableStateOf<List<NativeChatBubble>>(emptyList())
        val history = mutableStateOf<List<PendingChatMessage>>(emptyList())
        // The expected count of 1 matches the single reply that reached A since A sent its
        // message.
        assertEquals(NativeOperation.Success(1), refreshConversation(context, a, confirmedRecipient(context, a, phoneB, b.userId)!!, messages, history))
        // Bubbles run oldest first: A's own outgoing message, then B's incoming reply.
        assertEquals(listOf("Hola B" to true, "Hola A" to false), messages.value.map { it.text to it.outgoing })
        // History entry 1 is the reply, and its replyTo resolves to the id of A's own first
        // message.
        assertEquals(original.id, history.value[1].replyTo)
        assertTrue(messages.value[0].accepted)
        // The history stored on disk must equal what the screen state holds.
        assertEquals(messages.value, readNativeChatHistory(context, a, toB))
    }

    @Test
    fun handshakeFromAnotherIdentityThanThePinnedOneIsRefused() = runBlocking {
        val a = enrolled(phoneA)
        val b = enrolled(phoneB)
        connect(a, b)
        // B's pin for A's identity is captured before the forgery so it can be compared
        // afterwards.
        val pinned = AegisV3HandshakeStore.shared(context).peerPin(b.userId, b.deviceId, a.userId, a.deviceId)

        // C starts a real handshake with B; a relay that lies relabels it as coming from A.
        val c = enrolled("+14155550303")
        val toB = (discoverRecipient(api, c, phoneB) as NativeOperation.Success).value!!
        // Success(false): C has only sent its hello to B, and nothing is confirmed yet.
        assertEquals(NativeOperation.Success(false), secureRecipient(context, c, toB))
        // Gives the test direct access to the relay's queues on this backend.
        val state = AegisState.of(backend)
        // C's hello is the only packet waiting for B.
        val hello = state.pending(true, b.userId, b.deviceId, 100).single()
        // The real hello is acknowledged so that only the forged copy stays queued for B.
        state.acknowledge(true, b.userId, b.deviceId, hello.qid)
        // The forged packet reuses C's hello body but names A's user and device as the sender,
        // while carrying C's identity key.
        state.enqueue(true, b.userId, b.deviceId, "forged") {
            AegisState.Queued(it, 7, a.userId, a.deviceId, hello.body, "forged", state.device(c.userId, c.deviceId)!!.identityKey)
        }

        // B's sync pass must reject the packet rather than bind C's key to A.
        assertTrue(sync(b) is NativeOperation.Rejected)
        // A's pin is unchanged, and A is still B's only confirmed peer.
        assertTrue(AegisV3Crypto.equal(pinned, AegisV3HandshakeStore.shared(context).peerPin(b.userId, b.deviceId, a.userId, a.deviceId)))
        assertEquals(listOf(a.userId), AegisV3HandshakeStore.shared(context).confirmedPeers(b.userId, b.deviceId).map { it.userId })
        // The forged packet stays unacknowledged on the relay.
        assertEquals(1, state.pending(true, b.userId, b.deviceId, 100).size)
    }

    @Test
    fun backgroundSyncPicksUpAPendingMessage() = runBlocking {
        val a = enrolled(phoneA)
        val b = enrolled(phoneB)
        val toB = connect(a, b)
        NativeQaSession.accept(context, a)
        assertTrue(sendComposed(context, a, toB, "¿Estás?", null) is NativeOperation.Success)

        // B's worker runs as WorkManager schedules it (initialized as the manifest's startup
        // provider does on a phone).
        NativeQaSession.accept(context, b)
        WorkManager.initialize(context, Configuration.Builder().build())
        // Enqueues the unique work whose name the loop below polls.
        AegisV3SyncWorker.enqueue(context)
        val work = WorkManager.getInstance(context)
        var info: WorkInfo? = null
        // The phone is online: every network callback WorkManager registers hears of a validated
        // network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The capabilities are stored for the active network, so lookups of that network report it
        // as validated Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Polls up to 200 rounds with 100 ms pauses, about 20 seconds; callbacks are fired again
        // each round, so callbacks registered since the last round also hear of the network.
        repeat(200) {
            shadowOf(connectivity).networkCallbacks.forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, capabilities)
            }
            // Runs the tasks posted to the main looper before the work state is read.
            shadowOf(Looper.getMainLooper()).idle()
            info = work.getWorkInfosForUniqueWork("voxera_aegis_v3_inbox_sync").get().firstOrNull()
            // Once the work has finished, later rounds skip the pause, and info keeps the finished
            // state.
            if (info?.state?.isFinished == true) return@repeat
            Thread.sleep(100)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
        // The worker's pass must have stored A's message as B's single unread conversation.
        val conversation = loadConversationItems(context, b, "en").getOrThrow().single()
        assertEquals("¿Estás?", conversation.preview)
        assertEquals(1, conversation.unread)
    }

    @Test
    fun readMessagesOfARetiredSessionAreArchivedAndReceiptGoesOn() {
        // This test works on the handshake store alone and uses no relay traffic.
        val store = AegisV3HandshakeStore.shared(context)
        // Random ids keep these records apart from data that other tests leave in the shared
        // store.
        val user = UUID.randomUUID().toString()
        val peer = UUID.randomUUID().toString()
        fun session(epoch: Int) = JSONObject().put("peer", peer).put("peerDevice", 2).put("role", "responder")
            .put("phase", "confirmed").put("hello", "hello").put("epoch", epoch)
        // Each commit stores the record one epoch ahead. For example, message 1 is committed at
        // epoch 0 and leaves the record at epoch 1, and message 150 moves it from 149 to 150.
        fun receive(sid: String, epoch: Int, queueId: Int) =
            store.commitIncoming(user, 1, sid, epoch, session(epoch + 1), "$queueId", "message $queueId".toByteArray(), ByteArray(32))
        // 150 messages received and read in one session, which the peer's new handshake retires.
        val first = UUID.randomUUID().toString()
        store.saveRecord(user, 1, first, session(0))
        for (queueId in 1..150) {
            // Every message is marked delivered right after it is received, so all 150 are read
            // before the session is retired.
            receive(first, queueId - 1, queueId)
            store.markDelivered(user, 1, "$queueId")
        }
        // The retired session returned is the one that held all 150 messages.
        assertEquals(first, store.retirePeerSession(user, 1, peer, 2))
        // The next message, in the new session, archives the read ones and is received.
        val second = UUID.randomUUID().toString()
        store.saveRecord(user, 1, second, session(0))
        // The first message of the new session starts again at epoch 0.
        receive(second, 0, 151)
        // The history holds 151 entries: the 150 archived messages plus the new one.
        assertEquals(151, store.readConversationHistoryForPeer(user, 1, peer, 2).size)
        // Only message 151 is left in the inbox, since the read ones were moved to the history.
        assertEquals(listOf("151"), store.readInboxForPeer(user, 1, peer, 2).map { it.first })
    }
}
