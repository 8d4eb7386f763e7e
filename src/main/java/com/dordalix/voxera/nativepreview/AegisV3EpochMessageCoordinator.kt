/*
 * Sends and receives V3 text messages over confirmed handshake sessions and keeps a local outbox
 * and inbox in AegisV3HandshakeStore. Each operation checks the session, and most of them load a
 * verified ratchet record. restore rebuilds the crypto state from that record, and after each step
 * nextRecord writes the advanced state back. Outgoing frames are committed to the store before any
 * network call, so a failed flush leaves them pending for flush, flushRecipient or the sync
 * worker. Incoming frames are committed before they are acknowledged. The top-level helpers map
 * network results into the receipts and exceptions the coordinator uses.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

/**
 * Returned as a successful receipt when a committed batch could not be flushed because the network
 * was unavailable.
 */
internal const val V3_LOCAL_DELIVERY_PENDING =
    "v3_sealed_locally_pending_server_ack"
/**
 * Returned as a successful receipt when the server rejected the flush of an already committed
 * batch.
 */
internal const val V3_LOCAL_DELIVERY_REVIEW =
    "v3_sealed_locally_delivery_review_required"

/**
 * Maps an acknowledgement result to Unit. A rejection keeps at most 120 characters of the server
 * reason.
 */
internal fun v3AckOutcome(ack: NativeOperation<*>): NativeOperation<Unit> =
    when (ack) {
        is NativeOperation.Success ->
            NativeOperation.Success(Unit)
        is NativeOperation.Unavailable ->
            NativeOperation.Unavailable(
                "V3: mensaje protegido localmente; ACK remoto pendiente."
            )
        is NativeOperation.Rejected ->
            NativeOperation.Rejected(
                "V3: mensaje protegido localmente; ACK remoto rechazado: ${
                    ack.reason.take(120)
                }"
            )
    }

/**
 * Every branch returns Success, because the caller invokes this only after the batch is committed
 * locally. The string tells confirmed, pending and review-needed deliveries apart.
 */
internal fun v3DurableSendReceipt(
    flush: NativeOperation<Int>,
    deviceCount: Int
): NativeOperation<String> = when (flush) {
    is NativeOperation.Success -> NativeOperation.Success(
        "V3: lote cifrado confirmado para $deviceCount dispositivo(s)."
    )
    is NativeOperation.Unavailable -> NativeOperation.Success(
        V3_LOCAL_DELIVERY_PENDING
    )
    is NativeOperation.Rejected -> NativeOperation.Success(
        V3_LOCAL_DELIVERY_REVIEW
    )
}

/**
 * A Rejected result becomes IllegalArgumentException, which callers turn into Rejected.
 * Unavailable becomes V3PeerDiscoveryUnavailable, which callers catch separately and return as
 * Unavailable.
 */
internal fun <T> v3RequirePeerDiscovery(
    result: NativeOperation<T>
): T = when (result) {
    is NativeOperation.Success -> result.value
    is NativeOperation.Rejected -> throw IllegalArgumentException(result.reason)
    is NativeOperation.Unavailable -> throw V3PeerDiscoveryUnavailable()
}

/**
 * The selected peer arguments are used only to configure the staging handshake coordinator that
 * discovers and pins the peer.
 */
internal class AegisV3EpochMessageCoordinator(
    context: Context,
    private val selectedPeerDevice: Int? = null,
    private val selectedPeerUser: String? = null,
    private val selectedPeerIdentityB64: String? = null
) {
    private val appContext = context.applicationContext

    private val store = AegisV3HandshakeStore.shared(appContext)

    private val identities = AegisV3IdentityStore(context.applicationContext)

    private val api = VoxeraApiGateway("https://messaging-gateway.example")

    private val handshakes = AegisV3StagingHandshakeCoordinator(
        context.applicationContext,
        selectedPeerDevice,
        selectedPeerUser,
        selectedPeerIdentityB64
    )

    /**
     * Throws IllegalArgumentException when the session is malformed; each public method's catch
     * turns that into Rejected.
     */
    private fun checkSession(s: VoxeraApiGateway.Session) {
        require("https://messaging-gateway.example".startsWith("https://") &&
            setOf("com.dordalix.voxera", "com.dordalix.voxera.nativepreview")
                .contains("com.dordalix.voxera")) { "v3_staging_origin_required" }
        // Requires a 36-character hex-and-hyphen user id, a device id in 1..127 and a non-empty
        // access token.
        require(s.userId.matches(Regex("[0-9a-fA-F-]{36}")) && s.deviceId in 1..127 && s.accessToken.isNotEmpty())
    }

    /**
     * Discovers and pins a single peer. Discovery failures are thrown as described for
     * v3RequirePeerDiscovery.
     */
    private fun qaPeer(s: VoxeraApiGateway.Session) = v3RequirePeerDiscovery(handshakes.discoverAndPin(s))

    private fun verifiedRecord(s: VoxeraApiGateway.Session, peerUser: String, peerDevice: Int): JSONObject {
        // Another device of the same user is allowed; only the exact same user and device pair is
        // refused.
        require(peerUser.matches(Regex("[0-9a-fA-F-]{36}")) && (peerUser != s.userId || peerDevice != s.deviceId) && peerDevice in 1..127)
        val record = store.findOpen(s.userId, s.deviceId, peerUser, peerDevice)
            ?: throw IllegalArgumentException("v3_confirmed_session_not_found")
        // The record must be confirmed, match the requested peer and device, and carry a
        // non-negative epoch. A missing epoch reads as -1 and fails.
        require(record.getString("phase") == "confirmed" &&
            record.getString("peer") == peerUser &&
            record.getInt("peerDevice") == peerDevice &&
            record.optInt("epoch", -1) >= 0) { "v3_unconfirmed_ratchet_state" }
        // The stored hello must decode to 1..8192 bytes and parse as a HelloPacket. Any other
        // packet type fails the cast, and the caller's catch handles it.
        val hello = AegisV3HandshakeWire.parse(
            AegisV3Crypto.decodeCanonicalUnknown(record.getString("hello"), 1, 8192)
        ) as AegisV3HandshakeWire.Packet.HelloPacket
        val transcript = hello.value.transcript
        val self = "${s.userId}:${s.deviceId}"
        val peer = "$peerUser:$peerDevice"
        val role = record.getString("role")
        // Any role other than "initiator" is treated as the responder side.
        require(
            (role == "initiator" && transcript.initiatorDevice == self && transcript.responderDevice == peer) ||
                (role != "initiator" && transcript.responderDevice == self && transcript.initiatorDevice == peer)
        ) { "v3_ratchet_transcript_account_mismatch" }
        val pin = store.peerPin(s.userId, s.deviceId, peerUser, peerDevice)
        val expectedPeerKey = if (role == "initiator") transcript.responderIdentityKey else transcript.initiatorIdentityKey
        // The pinned peer key must equal the identity key the transcript assigns to the other
        // side, so a changed peer identity stops here.
        require(AegisV3Crypto.equal(pin, expectedPeerKey)) { "v3_ratchet_peer_identity_changed" }
        return record
    }

    /**
     * Rebuilds ratchet state from a record. Root, ratchet keys and transcript hash must each
     * decode to exactly 32 bytes.
     */
    private fun restore(s: VoxeraApiGateway.Session, row: JSONObject): AegisV3EpochCrypto.State {
        val state = AegisV3EpochCrypto.State(row.getString("sid"), "${s.userId}:${s.deviceId}", "${row.getString("peer")}:${row.getInt("peerDevice")}",
            row.getInt("epoch"), AegisV3Crypto.decodeCanonical(row.getString("root"), 32), AegisV3Crypto.decodeCanonical(row.getString("localRatchetSecret"), 32),
            AegisV3Crypto.decodeCanonical(row.getString("localRatchetPublic"), 32), AegisV3Crypto.decodeCanonical(row.getString("peerRatchetPublic"), 32),
            AegisV3Crypto.decodeCanonical(row.getString("transcriptHash"), 32))
        val hello = AegisV3HandshakeWire.parse(AegisV3Crypto.decodeCanonicalUnknown(row.getString("hello"), 1, 8192)) as AegisV3HandshakeWire.Packet.HelloPacket
        // The stored transcript hash must match a fresh hash of the stored hello transcript before
        // the state is used.
        require(AegisV3Crypto.equal(state.transcriptHash, AegisV3HandshakeCrypto.transcriptHash(hello.value.transcript))) { "v3_ratchet_authenticated_transcript_mismatch" }
        return state
    }

    /**
     * Re-parses the row from its string form so the original row is not mutated. Only epoch, root
     * and ratchet keys change; sid, phase, hello and transcript hash are carried over.
     */
    private fun nextRecord(row: JSONObject, state: AegisV3EpochCrypto.State) =
        JSONObject(row.toString())
            .put("epoch", state.epoch)
            .put("root", AegisV3Crypto.encode(state.root))
            .put("localRatchetSecret", AegisV3Crypto.encode(state.localSecret))
            .put("localRatchetPublic", AegisV3Crypto.encode(state.localPublic))
            .put("peerRatchetPublic", AegisV3Crypto.encode(state.peerPublic))

    /**
     * Encrypts one text for every listed device of a recipient, commits all frames as one batch,
     * then flushes only that recipient. The device list must have 1..127 entries and no
     * duplicates.
     */
    fun sendTextToRecipient(
        s: VoxeraApiGateway.Session,
        peerUser: String,
        devices: List<Int>,
        text: String
    ): NativeOperation<String> = try {
        checkSession(s)
        require(peerUser.matches(Regex("^[0-9a-fA-F-]{36}$")) && devices.size in 1..127 &&
            devices.distinct().size == devices.size) { "v3_invalid_recipient_roster" }
        val plaintext = text.toByteArray(Charsets.UTF_8)
        // Text must not be blank and must be 1..4096 bytes in UTF-8.
        require(text.isNotBlank() && plaintext.size in 1..4096)
        val deviceSteps = ArrayList<AegisV3HandshakeStore.OutgoingStep>()
        val ownIdentity = identities.loadExisting(s.userId, s.deviceId)
        try {
            // Devices are processed in ascending order, so [3,1] handles 1 first. If any device
            // lacks a verified record, the method throws before the commit and nothing is stored.
            for (device in devices.sorted()) {
                val row = verifiedRecord(s, peerUser, device)
                val state = restore(s, row)
                try {
                    val prepared = AegisV3EpochCrypto.prepareSend(state, ownIdentity.identitySeed, plaintext)
                    try {
                        deviceSteps.add(AegisV3HandshakeStore.OutgoingStep(
                            device,
                            state.sid,
                            state.epoch,
                            nextRecord(row, prepared.state),
                            prepared.wire.copyOf()
                        ))
                    } finally { prepared.state.clear() }
                } finally { state.clear() }
            }
            val batchId = UUID.randomUUID().toString()
            // The batch and its ratchet advances are committed under a random batch id before any
            // network call, so the frames survive a failed flush.
            store.commitOutgoingBatch(
                s.userId,
                s.deviceId,
                peerUser,
                batchId,
                deviceSteps,
                plaintext
            )
            val flush = flushRecipient(s, peerUser)
            // Retry delivery in the background when the network is unavailable.
            if (flush is NativeOperation.Unavailable) runCatching { AegisV3SyncWorker.enqueue(appContext) }
            // The receipt is a Success even when the flush fails, because the frames are already
            // stored.
            v3DurableSendReceipt(flush, devices.size)
        } finally {
            // Frame copies, plaintext and identity secrets are wiped whether the commit and flush
            // succeed or throw.
            deviceSteps.forEach { it.wire.fill(0) }
            plaintext.fill(0)
            ownIdentity.clearTemporarySecrets()
        }
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: env\u00edo conservador: ${error.message?.take(160) ?: "no confirmado"}")
    }

    /**
     * Sends pending fanouts addressed to one recipient and returns the number of frames the server
     * accepted. If a pending group job exists, the server's group roster is checked first.
     */
    fun flushRecipient(s: VoxeraApiGateway.Session, recipient: String): NativeOperation<Int> = try {
        checkSession(s)
        val job = store.pendingGroupSend(s.userId, s.deviceId)
        val complete = if (job != null) {
            when (val roster = api.v3Groups(s.accessToken)) {
                is NativeOperation.Success -> {
                    // If the roster no longer matches the job's group, revision and roster hash,
                    // the method stops with Rejected so the batch can be reviewed manually.
                    if (!v3GroupRosterUnchanged(
                            roster.value,
                            job.groupId,
                            job.revision,
                            job.rosterHash
                        )
                    ) {
                        return NativeOperation.Rejected("v3_group_roster_changed_manual_review")
                    }
                    true
                }
                is NativeOperation.Rejected, is NativeOperation.Unavailable -> {
                    // A roster fetch failure is returned unchanged. Its type carries no Int value,
                    // so the cast only changes the declared result type.
                    @Suppress("UNCHECKED_CAST")
                    return roster as NativeOperation<Int>
                }
            }
        } else false
        val fanouts = store.pendingFanouts(s.userId, s.deviceId)
            .filter { it.recipient == recipient }
        var frames = 0
        fanouts.forEach { fanout ->
            val current = store.pendingGroupSend(s.userId, s.deviceId)
            if (job == null && current != null) return NativeOperation.Unavailable("v3_group_job_changed_retry")
            if (job != null && (current == null ||
                    current.groupId != job.groupId ||
                    current.revision != job.revision ||
                    current.rosterHash != job.rosterHash)
            ) return NativeOperation.Unavailable("v3_group_job_changed_retry")
            // For a group job, these are the devices the job still expects for this recipient;
            // v3PendingGroupFanoutAllowed compares them with the fanout's frame keys.
            val expectedDevices = current?.remaining?.get(fanout.recipient)
            if (!v3PendingGroupFanoutAllowed(
                    job != null,
                    complete,
                    expectedDevices,
                    fanout.frames.keys
                )
            ) return NativeOperation.Rejected("v3_group_fanout_recipient_or_devices_changed")
            // The first failed send returns at once and leaves that fanout and the later ones
            // pending. Example: fanouts of 2 and 3 frames, both accepted, give Success(5).
            when (val sent = api.sendV3CommittedBatch(
                s.accessToken,
                fanout.id,
                fanout.recipient,
                fanout.frames
            )) {
                is NativeOperation.Success -> {
                    store.markAccepted(s.userId, s.deviceId, fanout.id)
                    frames += fanout.frames.size
                }
                is NativeOperation.Rejected, is NativeOperation.Unavailable ->
                    return sent as NativeOperation<Int>
            }
        }
        NativeOperation.Success(frames)
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: lote pendiente protegido: ${error.message?.take(160) ?: "sin confirmaci\u00f3n"}")
    }

    /**
     * Sends to the single discovered peer. The requested device must equal the discovered one, and
     * the result is whatever the flush of the whole outbox returns.
     */
    fun sendText(s: VoxeraApiGateway.Session, peerDevice: Int, text: String): NativeOperation<String> = try {
        checkSession(s)
        require(text.isNotBlank() && text.toByteArray(Charsets.UTF_8).size in 1..4096)
        val peer = qaPeer(s)
        require(peer.deviceId == peerDevice)
        val row = verifiedRecord(s, peer.userId, peerDevice)
        val state = restore(s, row)
        val identity = identities.loadExisting(s.userId, s.deviceId)
        try {
            val prepared = AegisV3EpochCrypto.prepareSend(state, identity.identitySeed, text.toByteArray(Charsets.UTF_8))
            try {
                // The message is committed with the advanced ratchet record before flush, so a
                // failed flush keeps it queued.
                store.commitOutgoing(s.userId, s.deviceId, state.sid, state.epoch, nextRecord(row, prepared.state), UUID.randomUUID().toString(), prepared.wire)
                val flush = flush(s)
                when (flush) {
                    is NativeOperation.Success -> NativeOperation.Success("V3 firmado y enviado; \u00e9poca ${prepared.state.epoch}")
                    is NativeOperation.Unavailable -> flush
                    is NativeOperation.Rejected -> flush
                }
            } finally { prepared.state.clear() }
        } finally { state.clear(); identity.clearTemporarySecrets() }
    } catch (error: V3PeerDiscoveryUnavailable) {
        NativeOperation.Unavailable("V3: descubrimiento temporalmente no disponible; env\u00edo conservado.")
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: env\u00edo detenido: ${error.message?.take(160) ?: "no confirmado"}")
    }

    /**
     * Sends every queued outbound frame addressed to the discovered peer and counts accepted ones.
     * The first failure stops the loop and leaves the remaining frames queued.
     */
    fun flush(s: VoxeraApiGateway.Session): NativeOperation<Int> = try {
        checkSession(s)
        val peer = qaPeer(s)
        var accepted = 0
        store.pendingOutbound(s.userId, s.deviceId).forEach { (qid, wire) ->
            val envelope = JSONObject(String(wire, Charsets.UTF_8))
            val sid = envelope.getString("sid")
            val target = envelope.getString("to")
            // The envelope's "to" must end in ":<device>". A non-numeric suffix throws and the
            // whole flush becomes Rejected.
            val targetDevice = target.substringAfterLast(':').toIntOrNull() ?: throw IllegalArgumentException("v3_outbox_destination_invalid")
            // Frames for any other user or device are skipped and stay queued.
            if (peer.deviceId != targetDevice || target != "${peer.userId}:$targetDevice") return@forEach
            val row = verifiedRecord(s, peer.userId, targetDevice)
            // The envelope's session id must still equal the confirmed record's sid; a newer
            // session rejects the frame.
            require(row.getString("sid") == sid && target == "${peer.userId}:$targetDevice") { "v3_outbox_session_changed" }
            when (val sent = api.v3SendCommittedMessage(s.accessToken, qid, peer.userId, targetDevice, wire)) {
                is NativeOperation.Success -> { store.markAccepted(s.userId, s.deviceId, qid); accepted += 1 }
                is NativeOperation.Unavailable, is NativeOperation.Rejected -> return sent as NativeOperation<Int>
            }
        }
        NativeOperation.Success(accepted)
    } catch (error: V3PeerDiscoveryUnavailable) {
        NativeOperation.Unavailable("V3: descubrimiento temporalmente no disponible; lote pendiente conservado.")
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: salida conservada: ${error.message?.take(160) ?: "verificar estado"}")
    }

    /**
     * Pulls the server inbox, decrypts new frames from the discovered peer, commits them,
     * acknowledges them, and then returns every locally stored text from that peer.
     */
    fun receive(s: VoxeraApiGateway.Session): NativeOperation<List<String>> = try {
        checkSession(s)
        when (val listed = api.v3Inbox(s.accessToken)) {
            is NativeOperation.Success -> {
                val peer = qaPeer(s)
                val value = listed.value
                val messages = value.optJSONArray("messages")
                // The reply must declare protocol 3 and list at most 200 messages, otherwise the
                // whole call is rejected.
                require(value.optInt("protocolVersion") == 3 && messages != null && messages.length() <= 200) { "v3_invalid_mailbox_response" }
                for (index in 0 until messages.length()) {
                    val item = messages.getJSONObject(index)
                    val qid = item.getString("qid")
                    // One malformed entry rejects the whole call: the qid must be 1..19 digits and
                    // the type must be 6.
                    require(qid.matches(Regex("[0-9]{1,19}")) && item.optInt("type") == 6) { "v3_invalid_mailbox_entry" }
                    // Entries from anyone other than the pinned peer device are skipped and never
                    // acknowledged.
                    if (item.optString("from") != peer.userId || item.optInt("fromDevice") != peer.deviceId) continue
                    // Frames already committed or already handled as retired skip decryption but
                    // are still acknowledged. An acknowledgement lost in an earlier call is
                    // therefore retried without committing twice.
                    if (!store.receivedAlready(s.userId, s.deviceId, qid) &&
                        !store.retiredFrameHandled(s.userId, s.deviceId, qid)
                    ) {
                        val sender = item.getInt("fromDevice")
                        val row = verifiedRecord(s, peer.userId, sender)
                        val state = restore(s, row)
                        try {
                            // Frame bodies must decode to between 32 and 65536 bytes.
                            val bytes = AegisV3Crypto.decodeCanonicalUnknown(item.getString("body"), 32, 65536)
                            val peerIdentity = store.peerPin(s.userId, s.deviceId, peer.userId, sender)
                            try {
                                // runCatching catches every Throwable from decryption. getOrElse
                                // rethrows it unless the retired-session path applies.
                                val received = runCatching {
                                    AegisV3EpochCrypto.prepareReceive(state, peerIdentity, bytes)
                                }.getOrElse { error ->
                                    // A frame from a retired session is accepted only if its sender identity verifies.
                                    val retiredSid = runCatching {
                                        JSONObject(String(bytes, Charsets.UTF_8)).getString("sid")
                                    }.getOrNull()
                                    if (retiredSid != null &&
                                        store.isRetiredSession(s.userId, s.deviceId, peer.userId, sender, retiredSid) &&
                                        AegisV3EpochCrypto.verifyRetiredFrameIdentity(
                                            bytes,
                                            peerIdentity,
                                            retiredSid,
                                            "${peer.userId}:$sender",
                                            "${s.userId}:${s.deviceId}"
                                        )
                                    ) {
                                        store.markRetiredFrameHandled(s.userId, s.deviceId, qid)
                                        // A verified frame from a retired session is only marked
                                        // handled. null means no plaintext and no state advance,
                                        // but the frame is still acknowledged.
                                        null
                                    } else throw error
                                }
                                if (received != null) {
                                    try {
                                        store.commitIncoming(s.userId, s.deviceId, state.sid, state.epoch, nextRecord(row, received.state), qid, received.plaintext, bytes)
                                    } catch (error: Throwable) {
                                        received.plaintext.fill(0)
                                        received.state.clear()
                                        throw error
                                    }
                                    received.plaintext.fill(0)
                                    received.state.clear()
                                }
                            } finally { peerIdentity.fill(0); bytes.fill(0) }
                        } finally { state.clear() }
                    }
                    // Acknowledgement happens only after the commit. The first failed
                    // acknowledgement returns and leaves the later entries for another call.
                    when (val acked = v3AckOutcome(api.acknowledgeV3Message(s.accessToken, qid, true))) {
                        is NativeOperation.Success -> Unit
                        is NativeOperation.Unavailable, is NativeOperation.Rejected -> return acked as NativeOperation<List<String>>
                    }
                }
                val texts = ArrayList<String>()
                store.readInboxForPeer(s.userId, s.deviceId, peer.userId, peer.deviceId).forEach { (_, bytes) ->
                    try {
                        // A strict decoder reports malformed or unmappable bytes as an exception,
                        // which makes the whole result Rejected even though earlier frames were
                        // already acknowledged.
                        val text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString()
                        texts.add(text)
                    } finally {
                        bytes.fill(0)
                    }
                }
                NativeOperation.Success(texts)
            }
            is NativeOperation.Unavailable, is NativeOperation.Rejected -> listed as NativeOperation<List<String>>
        }
    } catch (error: V3PeerDiscoveryUnavailable) {
        NativeOperation.Unavailable("V3: descubrimiento temporalmente no disponible; recepci\u00f3n pendiente.")
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: recepci\u00f3n sin ACK: ${error.message?.take(160) ?: "autenticaci\u00f3n no v\u00e1lida"}")
    }

    /**
     * Marks every locally stored message from the discovered peer as delivered and returns how
     * many were marked. The message bytes are zeroed whether or not marking succeeds.
     */
    fun markRead(s: VoxeraApiGateway.Session): NativeOperation<Int> = try {
        checkSession(s)
        val peer = qaPeer(s)
        var marked = 0
        store.readInboxForPeer(s.userId, s.deviceId, peer.userId, peer.deviceId).forEach { (qid, bytes) ->
            try { store.markDelivered(s.userId, s.deviceId, qid); marked += 1 } finally { bytes.fill(0) }
        }
        NativeOperation.Success(marked)
    } catch (error: V3PeerDiscoveryUnavailable) {
        NativeOperation.Unavailable("V3: descubrimiento temporalmente no disponible; lectura local no modificada.")
    } catch (error: Exception) {
        NativeOperation.Rejected("V3: no se pudo confirmar lectura local.")
    }
}
