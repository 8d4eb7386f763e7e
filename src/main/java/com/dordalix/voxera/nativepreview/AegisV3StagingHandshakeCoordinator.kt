/*
 * Runs a staged two-party key handshake between this device and one verified peer device. The
 * peer's identity key is pinned first. The initiator then sends a signed hello, the responder
 * answers with a challenge, the initiator returns a final MAC, and both sides store confirmed
 * session keys. discoverAndPin chooses the peer, and begin, process, recovery and the status
 * checks all call it, so every flow works from the same pinned peer. Progress is kept in the
 * handshake store as one JSON record per session id, with phase "pending" or "confirmed". Mailbox
 * entries are marked handled there before they are acknowledged, and failures come back as
 * NativeOperation results or false rather than exceptions.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * Staging V3 handshake lifecycle: pins the peer identity, sends the hello,
 * answers it with a challenge, relays the final MAC and acknowledges mailbox
 * entries only after they were handled locally.
 */
class AegisV3StagingHandshakeCoordinator(
    context: Context,
    private val selectedPeerDevice: Int? = null,
    private val selectedPeerUser: String? = null,
    private val selectedPeerIdentityB64: String? = null,
) {
    /**
     * Only the application context is kept, so the coordinator does not hold on to a short-lived
     * context such as an activity.
     */
    private val app = context.applicationContext
    /**
     * Holds the peer pins, the per-session JSON records and the handled-queue marks that every
     * flow below reads and writes.
     */
    private val pending = AegisV3HandshakeStore.shared(app)

    /**
     * Snapshot of a successful inventory lookup. It is keyed by the local user and device it was
     * fetched for, so a different session never reuses it; observedAtMs comes from
     * SystemClock.elapsedRealtime.
     */
    private data class CachedPeer(
        val localUser: String,
        val localDevice: Int,
        val observedAtMs: Long,
        val peer: QaPeer,
    )

    @Volatile
    private var cachedPeer: CachedPeer? = null

    /**
     * processed counts acknowledged mailbox entries. confirmed counts entries handled in this poll
     * whose session record ended in phase "confirmed". pending is the total number of listed
     * messages, including ones skipped because another sender sent them.
     */
    data class PollResult(
        val processed: Int,
        val confirmed: Int,
        val pending: Int,
    )

    data class QaPeer(
        val userId: String,
        val deviceId: Int,
    )

    /**
     * Checks the session shape before any store or network access: a non-empty token, a
     * 36-character user id of hex digits and hyphens, and a device id from 1 to 127. A failure
     * throws IllegalArgumentException, which each caller's catch turns into a rejection.
     */
    private fun requireSession(session: VoxeraApiGateway.Session) {
        val origin = "https://handshake-edge.example"
        val allowedPreviewPackages = setOf(
            "com.dordalix.voxera",
            "com.dordalix.voxera.nativepreview",
        )
        require(
            origin.startsWith("https://") &&
                "com.dordalix.voxera" in allowedPreviewPackages
        ) { "v3_staging_origin_required" }
        require(session.accessToken.isNotEmpty()
            && session.userId.matches(Regex("[0-9a-fA-F-]{36}"))
            && session.deviceId in 1..127) { "v3_session_invalid" }
    }
    /**
     * Local identity store; each caller of loadExisting wipes the returned secrets with
     * clearTemporarySecrets in a finally block.
     */
    private val identity = AegisV3IdentityStore(app)
    private val origin = "https://handshake-edge.example"

    /**
     * The "user:device" string bound into the handshake transcript and checked in respondHello;
     * user U on device 3 gives "U:3".
     */
    private fun localId(session: VoxeraApiGateway.Session) = "${session.userId}:${session.deviceId}"
    /**
     * A fresh gateway is built for each network call, so nothing is kept between calls.
     */
    private fun api() = VoxeraApiGateway(origin)

    /**
     * Accepts only canonical Base64: re-encoding the decoded bytes with AegisV3Crypto.encode must
     * reproduce the input exactly, and the payload must be 1 to 8192 bytes. Malformed text already
     * throws inside the decoder.
     */
    private fun wire(text: String): ByteArray {
        val bytes = Base64.getDecoder().decode(text)
        require(bytes.isNotEmpty() && bytes.size <= 8192 && AegisV3Crypto.encode(bytes) == text) {
            "v3_invalid_saved_wire"
        }
        return bytes
    }
    /**
     * Inverse of wire. It stores wire packets as text in records and lets a replayed hello be
     * compared with the stored one.
     */
    private fun fromWire(bytes: ByteArray) = AegisV3Crypto.encode(bytes)

    // Stable, domain-separated relay ids (UUID v4 layout) derived from the
    // session id and packet kind, so a resent packet keeps the same id.
    private fun stageId(sid: String, kind: String): String {
        // A fixed label is prefixed to sid and kind, so the "hello", "challenge" and "confirm" ids
        // of one session differ, while the same pair always yields the same id.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("voxera/v3/handshake/id/v1:$sid:$kind".toByteArray(Charsets.UTF_8))
        val hex = digest.copyOfRange(0, 16).also {
            // Forces the version nibble to 4: a byte 0xAB becomes (0xAB and 0x0F) or 0x40 = 0x4B.
            it[6] = ((it[6].toInt() and 0x0F) or 0x40).toByte()
            // Forces the top two variant bits to 10: a byte 0xFF becomes (0xFF and 0x3F) or 0x80 =
            // 0xBF.
            it[8] = ((it[8].toInt() and 0x3F) or 0x80).toByte()
        }.joinToString("") { "%02x".format(it) }
        // The 32 hex characters are split 8-4-4-4-12 with hyphens, giving 36-character UUID text.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
            "${hex.substring(12, 16)}-${hex.substring(16, 20)}-" +
            hex.substring(20)
    }

    /**
     * Pins a peer device's identity key only when the caller also supplies a separately checked
     * fingerprint and an explicit out-of-band confirmation. The key must decode canonically to 32
     * bytes and hash to that fingerprint. Success returns the fingerprint; any failure becomes a
     * rejection whose detail is cut to 120 characters.
     */
    fun pinPeer(
        session: VoxeraApiGateway.Session,
        peerDevice: Int,
        independentlyReadIdentityB64: String,
        independentlyVerifiedFingerprint: String,
        userConfirmedOutOfBand: Boolean,
    ): NativeOperation<String> = try {
        requireSession(session)
        // The peer device must differ from the local device, so pinning one's own device id is
        // refused.
        require(peerDevice in 1..127 && peerDevice != session.deviceId && userConfirmedOutOfBand) {
            "v3_out_of_band_verification_required"
        }
        val publicKey = AegisV3Crypto.decodeCanonical(
            independentlyReadIdentityB64,
            32,
        )
        val fingerprint = AegisV3IdentityFingerprint.sha256(publicKey)
        // The supplied fingerprint is trimmed and upper-cased with Locale.ROOT before comparison,
        // so " ab12 " is compared as "AB12". The computed fingerprint is used as returned.
        require(independentlyVerifiedFingerprint.trim().uppercase(Locale.ROOT) == fingerprint) {
            "v3_independent_fingerprint_mismatch"
        }
        // Stored under the local user and device. The peer user passed here is the session's own
        // user, so the pin is for another device of the same account.
        pending.pin(
            session.userId,
            session.deviceId,
            session.userId,
            peerDevice,
            publicKey,
        )
        NativeOperation.Success(fingerprint)
    } catch (e: Exception) {
        NativeOperation.Rejected("Identidad V3 no verificada: ${e.message?.take(120) ?: "validación fallida"}")
    }

    /**
     * Returns the local identity public key in the shared encoding. Every failure, including an
     * identity that was never registered, yields the same fixed message asking to register first.
     */
    fun publicIdentity(session: VoxeraApiGateway.Session): NativeOperation<String> = try {
        requireSession(session)
        val id = identity.loadExisting(session.userId, session.deviceId)
        try {
            NativeOperation.Success(AegisV3Crypto.encode(id.identityPublic))
        } finally {
            id.clearTemporarySecrets()
        }
    } catch (e: Exception) {
        NativeOperation.Rejected("Primero registra el dispositivo V3 sin cambiar su identidad.")
    }

    /**
     * Pins either the explicitly selected peer or the QA peer listed by the
     * edge inventory. A successful inventory result is cached briefly.
     */
    @Synchronized
    fun discoverAndPin(session: VoxeraApiGateway.Session): NativeOperation<QaPeer> = try {
        requireSession(session)
        // An explicit constructor selection takes priority and touches neither the cache nor the
        // network; all three selected values must then be present.
        selectedPeerUser?.let { target ->
            val targetDevice = requireNotNull(selectedPeerDevice) { "v3_target_required" }
            val targetKey = requireNotNull(selectedPeerIdentityB64) { "v3_target_identity_required" }
            require(
                target.matches(Regex("[0-9a-fA-F-]{36}"))
                    && targetDevice in 1..127
                    && (target != session.userId || targetDevice != session.deviceId)
            ) { "v3_invalid_dynamic_peer" }
            val key = AegisV3Crypto.decodeCanonical(
                targetKey,
                32,
            )
            // The decoded key buffer is zeroed after pinning, even when pin throws.
            try {
                pending.pin(session.userId, session.deviceId, target, targetDevice, key)
            } finally {
                key.fill(0)
            }
            return NativeOperation.Success(QaPeer(target, targetDevice))
        }
        // Only a successful discovery is cached, and only for 60 seconds.
        val now = SystemClock.elapsedRealtime()
        val cached = cachedPeer
        // A timestamp later than the current clock is never treated as fresh. With observedAtMs
        // 10_000, a lookup at 69_999 hits the cache and one at 70_000 refetches. A cached peer
        // whose device differs from a preset selectedPeerDevice is ignored.
        if (cached != null &&
            cached.localUser == session.userId &&
            cached.localDevice == session.deviceId &&
            now >= cached.observedAtMs &&
            now - cached.observedAtMs < 60_000L &&
            (selectedPeerDevice == null || cached.peer.deviceId == selectedPeerDevice)
        ) {
            return NativeOperation.Success(cached.peer)
        }
        // selectedPeerDevice, possibly null, is passed through to the inventory query; Unavailable
        // and Rejected results are returned unchanged.
        val listed = api().v3QaPeer(session.accessToken, selectedPeerDevice)
        when (listed) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return listed
            is NativeOperation.Success -> Unit
        }
        val json = listed.value
        val peer = json.getString("peerUserId")
        val device = json.getInt("peerDeviceId")
        // The listing must declare protocol 3 and the QA flag and name a different user id of the
        // expected shape. The roster must also permit the device pairing; only then is the listed
        // identity key pinned.
        require(
            json.optInt("protocolVersion") == 3 &&
                json.optBoolean("qaPair") &&
                peer.matches(Regex("[0-9a-fA-F-]{36}")) &&
                peer != session.userId &&
                NativeQaPeerRoster.permitted(session.deviceId, device)
        ) {
            "v3_qa_peer_invalid"
        }
        val peerIdentity = AegisV3Crypto.decodeCanonical(
            json.getString("identityKey"),
            32,
        )
        pending.pinQaPeer(
            session.userId,
            session.deviceId,
            peer,
            device,
            peerIdentity,
        )
        val result = QaPeer(peer, device)
        // The cache is written only after pinQaPeer returned, so a failed pin leaves the previous
        // cache entry in place.
        cachedPeer = CachedPeer(session.userId, session.deviceId, now, result)
        NativeOperation.Success(result)
    } catch (e: Exception) {
        NativeOperation.Rejected("Par V3 no verificado: ${e.message?.take(120) ?: "identidad cambiada"}")
    }

    /** Sends a signed hello to the verified peer, or resends a recent pending
     * hello under its stable relay id. */
    fun begin(session: VoxeraApiGateway.Session, peerDevice: Int): NativeOperation<String> = try {
        requireSession(session)
        // With an explicit selection, the local user may only target a different device. Without
        // one, selectedPeerUser is null and this part always holds.
        require(peerDevice in 1..127 &&
            (selectedPeerUser != session.userId || peerDevice != session.deviceId)
        )
        // The peer is re-resolved on every call, so begin works from the same pin that process and
        // recovery use.
        val qaPeerOperation = discoverAndPin(session)
        val verifiedPeer = when (qaPeerOperation) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return qaPeerOperation
            is NativeOperation.Success -> qaPeerOperation.value
        }
        val peerUser = verifiedPeer.userId
        // Without an explicit selection, the roster must also let this local device initiate
        // toward peerDevice.
        require(verifiedPeer.deviceId == peerDevice &&
            (selectedPeerUser != null ||
                NativeQaPeerRoster.mayInitiate(session.deviceId, peerDevice))
        ) { "v3_only_authorized_qa_initiator" }
        val localIdentity = localId(session)
        val expectedRemoteIdentity = "${peerUser}:$peerDevice"
        // Read before any network call and later handed to verifyBundle together with the fetched
        // bundle.
        val pinnedIdentity = pending.peerPin(
            session.userId,
            session.deviceId,
            peerUser,
            peerDevice,
        )
        val existing = pending.findOpen(
            session.userId,
            session.deviceId,
            peerUser,
            peerDevice,
        )
        // An open record decides the path. A confirmed record returns success without sending. A
        // responder record means the peer's hello came first, so this side must not start its own.
        // An initiator record younger than 30 seconds is resent.
        existing?.let {
            if (it.optString("phase") == "confirmed") {
                return NativeOperation.Success("Sesión V3 autenticada y persistida.")
            }
            require(it.getString("role") == "initiator") { "v3_wait_for_remote_hello" }
            val sent = it.optLong("createdAt", 0L)
            // createdAt is wall-clock millis: a record created at T is resent until T + 30_000,
            // and a missing createdAt of 0 always falls through to retirement.
            if (sent > 0L && System.currentTimeMillis() - sent <= 30_000L) {
                val storedSessionId = it.getString("sid")
                // Reuses the saved sid and wire bytes, so the relay sees the same id and body as
                // in the first send.
                return when (
                    val retry = api().v3SendHandshake(
                        session.accessToken,
                        stageId(storedSessionId, "hello"),
                        peerUser,
                        peerDevice,
                        wire(it.getString("hello")),
                    )
                ) {
                    is NativeOperation.Unavailable,
                    is NativeOperation.Rejected -> retry
                    is NativeOperation.Success -> NativeOperation.Success(
                        "Hello V3 reenviado con ID estable; procesar en dispositivo $peerDevice."
                    )
                }
            }
            // An expired pending hello is retired before a fresh one is sent.
            pending.retirePeerSession(session.userId, session.deviceId, peerUser, peerDevice)
        }
        // The flag passed is true only when no explicit peer was selected.
        val bundleOperation = api().v3PeerBundles(
            session.accessToken,
            peerUser,
            peerDevice,
            selectedPeerUser == null,
        )
        val bundle = when (bundleOperation) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return bundleOperation
            is NativeOperation.Success -> bundleOperation.value
        }
        val devices = bundle.optJSONArray("devices")
        // The bundle must belong to peerUser and contain exactly one device entry. The loop below
        // still scans for the matching deviceId and keeps the last match.
        require(
            bundle.optInt("protocolVersion") == 3 &&
                bundle.optString("userId") == peerUser &&
                devices != null &&
                devices.length() == 1 &&
                // Without an explicit selection the inventory must flag the QA pair.
                (selectedPeerUser != null || bundle.optBoolean("qaPair"))
        ) { "v3_verified_qa_pair_required" }
        var peerPayload: JSONObject? = null
        for (i in 0 until devices.length()) {
            val candidate = devices.getJSONObject(i)
            if (candidate.optInt("deviceId") == peerDevice) peerPayload = candidate
        }
        val peer = AegisV3PeerVerifier.verifyBundle(
            requireNotNull(peerPayload) { "v3_missing_peer_bundle" },
            peerUser,
            peerDevice,
            pinnedIdentity,
        )
        // Nested finally blocks wipe in reverse order: the handshake state first, then the
        // identity secrets.
        val id = identity.loadExisting(session.userId, session.deviceId)
        try {
        val initiated = AegisV3HandshakeCrypto.initiate(id.identitySeed, localIdentity, peer, expectedRemoteIdentity)
        try {
            val handshakeSessionId = initiated.hello.transcript.sessionId
            val wireHello = AegisV3HandshakeWire.hello(initiated.hello)
            // exportPending yields the ephemeral classical and post-quantum secrets that
            // finishChallenge later restores from the record; the local copies are zeroed right
            // after saving.
            val (classical, pq) = AegisV3HandshakeCrypto.exportPending(initiated)
            try {
                // The pending record is saved before sending, so a retry can
                // resend the identical hello.
                pending.saveRecord(session.userId, session.deviceId, handshakeSessionId, JSONObject()
                    .put("sid", handshakeSessionId).put("role", "initiator").put("phase", "pending")
                    .put("createdAt", System.currentTimeMillis())
                    .put("peer", peerUser).put("peerDevice", peerDevice)
                    .put("hello", fromWire(wireHello))
                    .put("ephemeral", AegisV3Crypto.encode(classical))
                    .put("pqSecret", AegisV3Crypto.encode(pq)))
            } finally { classical.fill(0); pq.fill(0) }
            // If this send fails, the saved record stays pending with a fresh createdAt, so a call
            // within 30 seconds resends it instead of starting over.
            when (val stored = api().v3SendHandshake(
                session.accessToken,
                stageId(handshakeSessionId, "hello"),
                peerUser,
                peerDevice,
                wireHello,
            )) {
                is NativeOperation.Unavailable,
                is NativeOperation.Rejected -> return stored
                is NativeOperation.Success -> Unit
            }
            NativeOperation.Success("Hello V3 firmado y almacenado. Procesar en dispositivo $peerDevice.")
        } finally { initiated.clear() }
        } finally { id.clearTemporarySecrets() }
    } catch (e: Exception) {
        NativeOperation.Rejected("Handshake V3 no iniciado: ${e.message?.take(150) ?: "verificación fallida"}")
    }

    /** True when the verified QA peer is the given device. */
    fun hasVerifiedQaPeer(
        session: VoxeraApiGateway.Session,
        peerDevice: Int,
    ): Boolean = (discoverAndPin(session) as? NativeOperation.Success)
        ?.value?.deviceId == peerDevice

    /** Retires the session with the verified peer. The side whose local id
     * sorts lower starts a new handshake; the other waits for its hello. */
    fun recoverDesynchronizedSession(
        session: VoxeraApiGateway.Session,
        peerDevice: Int,
    ): NativeOperation<String> = try {
        requireSession(session)
        val verifiedOperation = discoverAndPin(session)
        val verified = when (verifiedOperation) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return verifiedOperation
            is NativeOperation.Success -> verifiedOperation.value
        }
        // Only the verified peer can be recovered, and its session is retired before deciding
        // which side restarts.
        require(verified.deviceId == peerDevice)
        pending.retirePeerSession(
            session.userId,
            session.deviceId,
            verified.userId,
            peerDevice,
        )
        // Plain string order of "user:device". The two ids always differ here, so exactly one side
        // finds its own id lower: "1a…:2" against "9f…:1" makes the "1a…" side call begin.
        val renewsInitiation = localId(session) < "${verified.userId}:$peerDevice"
        if (renewsInitiation) {
            // begin runs its full path, including its own discovery and the roster initiation
            // check, so a recovery can still be rejected there.
            begin(session, peerDevice)
        } else {
            NativeOperation.Success("v3_recovery_waiting_for_authenticated_hello")
        }
    } catch (e: Exception) {
        NativeOperation.Rejected("V3 recovery: ${e.message?.take(140) ?: "failed"}")
    }

    /**
     * True only when discovery succeeds for this exact device and the open record is confirmed;
     * every failure, including a thrown exception, reads as false.
     */
    fun sessionConfirmed(session: VoxeraApiGateway.Session, peerDevice: Int): Boolean = try {
        requireSession(session)
        val inventory = (discoverAndPin(session) as? NativeOperation.Success)?.value ?: return false
        if (inventory.deviceId != peerDevice) return false
        pending.findOpen(session.userId, session.deviceId, inventory.userId, peerDevice)
            ?.optString("phase") == "confirmed"
    } catch (e: Exception) {
        false
    }

    /** Handles queued handshake messages from the verified peer and
     * acknowledges each one after it was handled locally. */
    fun process(session: VoxeraApiGateway.Session): NativeOperation<PollResult> = try {
        requireSession(session)
        val verifiedOperation = discoverAndPin(session)
        val verified = when (verifiedOperation) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return verifiedOperation
            is NativeOperation.Success -> verifiedOperation.value
        }
        // Values of the verified peer; only messages whose sender matches both are handled below.
        val localUser = verified.userId
        val localDevice = verified.deviceId
        val mailboxOperation = api().v3PendingHandshakes(session.accessToken)
        val mailbox = when (mailboxOperation) {
            is NativeOperation.Unavailable,
            is NativeOperation.Rejected -> return mailboxOperation
            is NativeOperation.Success -> mailboxOperation.value
        }
        val list = mailbox.optJSONArray("messages")
        // At most 100 messages per poll; a larger or malformed batch rejects the whole poll before
        // anything is handled.
        require(mailbox.optInt("protocolVersion") == 3 && list != null && list.length() <= 100) {
            "v3_handshake_mailbox_invalid"
        }
        var done = 0
        var confirmed = 0
        for (i in 0 until list.length()) {
            val msg = list.getJSONObject(i)
            val queueId = msg.getString("qid")
            // Queue ids are 1 to 19 decimal digits and each entry must be type 7. One bad entry
            // stops the loop with a rejection, while earlier entries stay handled and
            // acknowledged.
            require(queueId.matches(Regex("[0-9]{1,19}")) && msg.optInt("type") == 7) {
                "v3_handshake_mailbox_invalid"
            }
            // Entries from other senders are neither handled nor acknowledged and do not count
            // toward processed.
            if (msg.optString("from") != localUser || msg.optInt("fromDevice") != localDevice) continue
            // Already handled entries skip straight to acknowledgement, so a poll that failed at
            // the ack step only repeats the ack.
            if (!pending.isHandled(session.userId, session.deviceId, queueId)) {
                val bytes = wire(msg.getString("body"))
                val packet = AegisV3HandshakeWire.parse(bytes)
                val from = msg.getInt("fromDevice")
                // A handler exception propagates to the outer catch. The entry is then neither
                // marked handled nor acknowledged, and it is retried on the next poll.
                when (packet) {
                    is AegisV3HandshakeWire.Packet.HelloPacket -> respondHello(session, localUser, from, packet, bytes)
                    is AegisV3HandshakeWire.Packet.ChallengePacket -> finishChallenge(session, localUser, from, packet)
                    is AegisV3HandshakeWire.Packet.ConfirmPacket -> finishConfirmation(session, localUser, from, packet)
                }
                // Each handled packet must leave a record for its session id in phase pending or
                // confirmed before the entry is marked handled.
                val record = requireNotNull(pending.record(
                    session.userId,
                    session.deviceId,
                    packet.sessionId,
                )) { "Failed requirement." }
                require(record.optString("phase") in setOf("pending", "confirmed")) {
                    "Failed requirement."
                }
                if (record.optString("phase") == "confirmed") confirmed += 1
                // Marked before the ack is sent, so a failed ack does not cause the packet to be
                // handled twice.
                pending.markHandled(session.userId, session.deviceId, queueId)
            }
            val ack = api().v3AckHandshake(session.accessToken, queueId, true)
            if (ack !is NativeOperation.Success || !ack.value.optBoolean("ok")) {
                // The local state is kept, so retrying only repeats the
                // acknowledgement of already handled entries.
                return NativeOperation.Unavailable(
                    "Estado V3 conservado, pero ACK pendiente. Reintenta procesar."
                )
            }
            done++
        }
        // Three listed messages with one from another sender give processed 2 and pending 3.
        // confirmed counts those of the two handled in this poll whose records are confirmed.
        NativeOperation.Success(PollResult(done, confirmed, list.length()))
    } catch (e: Exception) {
        NativeOperation.Rejected("Handshake V3 detenido de forma segura: ${e.message?.take(170) ?: "no confirmado"}")
    }

    private fun respondHello(
        session: VoxeraApiGateway.Session,
        peerUser: String,
        peerDevice: Int,
        packet: AegisV3HandshakeWire.Packet.HelloPacket,
        wireBytes: ByteArray,
    ) {
        val t = packet.value.transcript
        // The transcript must name the mailbox sender as initiator and this device as responder,
        // so a hello naming any other pair is refused.
        require(t.initiatorDevice == "$peerUser:$peerDevice" &&
            t.responderDevice == localId(session)
        ) { "v3_hello_sender_mismatch" }
        val pinnedInitiator = pending.peerPin(
            session.userId,
            session.deviceId,
            peerUser,
            peerDevice,
        )
        val id = identity.loadExisting(session.userId, session.deviceId)
        try {
        // The one-time post-quantum prekey named by the hello must still be in the loaded
        // identity, and only classical prekey id 1 is accepted.
        val stored = requireNotNull(id.oneTime.firstOrNull { it.id == t.pqPreKeyId }) {
            "v3_consumed_one_time_key_missing"
        }
        require(t.classicalPreKeyId == 1) { "Failed requirement." }
        // The response is computed before any state changes, so a hello that fails inside respond
        // leaves records and one-time key claims untouched.
        val responder = AegisV3HandshakeCrypto.respond(
            packet.value, pinnedInitiator, id.identitySeed,
            id.classicalSecret, id.classicalPublic,
            stored.secret, stored.public, 1, stored.id, "$peerUser:$peerDevice", localId(session),
        )
        try {
            pending.findOpen(
                session.userId,
                session.deviceId,
                peerUser,
                peerDevice,
            )?.takeIf { it.optString("phase") == "confirmed" && it.optString("sid") != t.sessionId }
                ?.let {
                    // A confirmed session under another sid is retired in
                    // favour of this verified hello.
                    pending.retirePeerSession(
                        session.userId,
                        session.deviceId,
                        peerUser,
                        peerDevice,
                    )
                }
            // The one-time key is claimed for this sid only after the response succeeded.
            pending.claimOneTime(
                session.userId,
                session.deviceId,
                t.pqPreKeyId,
                t.sessionId,
            )
            val existing = pending.record(
                session.userId,
                session.deviceId,
                t.sessionId,
            )
            // A replayed hello must match the stored bytes exactly and the record must be a
            // responder record; a challenge then goes out again under the same relay id.
            if (existing != null) {
                require(
                    existing.optString("hello") == fromWire(wireBytes) &&
                        existing.optString("role") == "responder"
                ) { "v3_hello_replay_changed" }
            } else {
                pending.saveRecord(session.userId, session.deviceId, t.sessionId, JSONObject()
                    .put("sid", t.sessionId)
                    .put("peer", peerUser).put("peerDevice", peerDevice)
                    .put("role", "responder").put("phase", "pending")
                    .put("hello", fromWire(wireBytes)))
            }
            // A failed send throws, so process does not mark the entry handled and the next poll
            // retries it.
            when (api().v3SendHandshake(
                session.accessToken,
                stageId(t.sessionId, "challenge"),
                peerUser,
                peerDevice,
                AegisV3HandshakeWire.challenge(t.sessionId, responder.challenge),
            )) {
                is NativeOperation.Unavailable,
                is NativeOperation.Rejected -> throw IllegalArgumentException("v3_challenge_send_failed")
                is NativeOperation.Success -> Unit
            }
        } finally { responder.clear() }
        } finally { id.clearTemporarySecrets() }
    }

    private fun persistConfirmed(
        session: VoxeraApiGateway.Session,
        existing: JSONObject,
        keys: AegisV3HandshakeCrypto.KeySchedule,
        myRatchetPrivate: ByteArray,
        initiatorFinalMac: ByteArray? = null,
    ) {
        // The stored hello supplies both ratchet public keys, and the role picks which one belongs
        // to this side.
        val hello = AegisV3HandshakeWire.parse(wire(existing.getString("hello")))
            as AegisV3HandshakeWire.Packet.HelloPacket
        val t = hello.value.transcript
        val isInitiator = existing.getString("role") == "initiator"
        val myRatchetPublic = if (isInitiator) t.initiatorX25519Key else t.responderX25519Key
        val peerRatchetPublic = if (isInitiator) t.responderX25519Key else t.initiatorX25519Key
        // The private key passed in must derive to this side's ratchet public key in the
        // transcript, which ties the saved secret to the handshake that produced the keys.
        require(myRatchetPrivate.size == 32 &&
            AegisV3Crypto.equal(
                AegisV3Crypto.deriveClassicalPublic(myRatchetPrivate),
                myRatchetPublic,
            )
        ) { "v3_ratchet_handshake_key_mismatch" }
        // Copied through toString so the edits do not touch the caller's object; sid, role, peer
        // and hello carry over unchanged.
        val confirmed = JSONObject(existing.toString())
            .put("phase", "confirmed")
            // A newly confirmed handshake always starts at epoch 0.
            .put("epoch", 0)
            .put("localRatchetSecret", AegisV3Crypto.encode(myRatchetPrivate))
            .put("localRatchetPublic", AegisV3Crypto.encode(myRatchetPublic))
            .put("peerRatchetPublic", AegisV3Crypto.encode(peerRatchetPublic))
            .put("transcriptHash", AegisV3Crypto.encode(AegisV3HandshakeCrypto.transcriptHash(t)))
            .put("root", AegisV3Crypto.encode(keys.root))
            .put("initiatorSend", AegisV3Crypto.encode(keys.initiatorSend))
            .put("responderSend", AegisV3Crypto.encode(keys.responderSend))
            .put("confirmationKey", AegisV3Crypto.encode(keys.confirmation))
        // The initiator's pending secrets are no longer needed once confirmed.
        confirmed.remove("ephemeral")
        confirmed.remove("pqSecret")
        // Only the initiator path passes a final MAC. It is stored so that a repeated challenge
        // can be answered after the ephemeral secrets are gone.
        initiatorFinalMac?.let { confirmed.put("finalMac", AegisV3Crypto.encode(it)) }
        pending.saveRecord(session.userId, session.deviceId, existing.getString("sid"), confirmed)
    }

    private fun finishChallenge(
        session: VoxeraApiGateway.Session,
        peerUser: String,
        peerDevice: Int,
        packet: AegisV3HandshakeWire.Packet.ChallengePacket,
    ) {
        val existing = requireNotNull(pending.record(
            session.userId,
            session.deviceId,
            packet.sessionId,
        )) { "v3_unsolicited_challenge" }
        // Only an initiator record for this exact peer user and device accepts a challenge.
        require(existing.getString("role") == "initiator" &&
            existing.getString("peer") == peerUser &&
            existing.getInt("peerDevice") == peerDevice
        ) { "Failed requirement." }
        // On the first challenge, initiator state is restored from the saved secrets and finished
        // against the pinned responder key. The confirmed record is then persisted with the
        // classical ephemeral as this side's ratchet private key.
        val mac = if (existing.getString("phase") != "confirmed") {
            val pinnedResponder = pending.peerPin(
                session.userId,
                session.deviceId,
                peerUser,
                peerDevice,
            )
            val hello = AegisV3HandshakeWire.parse(wire(existing.getString("hello")))
                as AegisV3HandshakeWire.Packet.HelloPacket
            val classical = AegisV3Crypto.decodeCanonical(
                existing.getString("ephemeral"), 32
            )
            val pq = AegisV3Crypto.decodeCanonical(existing.getString("pqSecret"), 32)
            try {
                val (keys, finalMac) = AegisV3HandshakeCrypto.restoreInitiator(hello.value, classical, pq)
                    .finish(packet.value, pinnedResponder)
                try {
                    // The record turns confirmed before the final MAC is sent. If the send then
                    // fails, the next poll takes the else branch and resends the stored MAC.
                    persistConfirmed(session, existing, keys, classical, finalMac)
                } finally { keys.clear() }
                finalMac
            } finally { classical.fill(0); pq.fill(0) }
        } else {
            // A repeated challenge is answered with the stored final MAC.
            AegisV3Crypto.decodeCanonical(existing.getString("finalMac"), 32)
        }
        try {
            when (api().v3SendHandshake(
                session.accessToken,
                stageId(packet.sessionId, "confirm"),
                peerUser,
                peerDevice,
                AegisV3HandshakeWire.confirmation(packet.sessionId, mac),
            )) {
                is NativeOperation.Unavailable,
                is NativeOperation.Rejected -> throw IllegalArgumentException("v3_final_mac_relay_failed")
                is NativeOperation.Success -> Unit
            }
        } finally {
            // The MAC buffer is zeroed after sending in either branch.
            mac.fill(0)
        }
    }

    private fun finishConfirmation(
        session: VoxeraApiGateway.Session,
        peerUser: String,
        peerDevice: Int,
        packet: AegisV3HandshakeWire.Packet.ConfirmPacket,
    ) {
        val existing = requireNotNull(pending.record(
            session.userId,
            session.deviceId,
            packet.sessionId,
        )) { "v3_unsolicited_final_mac" }
        // Only a responder record for this exact peer user and device accepts a final MAC.
        require(existing.getString("role") == "responder" &&
            existing.getString("peer") == peerUser &&
            existing.getInt("peerDevice") == peerDevice
        ) { "Failed requirement." }
        // A repeated final MAC for an already confirmed session changes
        // nothing, so the message can simply be acknowledged again.
        if (existing.getString("phase") == "confirmed") return
        val hello = AegisV3HandshakeWire.parse(wire(existing.getString("hello")))
            as AegisV3HandshakeWire.Packet.HelloPacket
        val pinnedInitiator = pending.peerPin(
            session.userId,
            session.deviceId,
            peerUser,
            peerDevice,
        )
        // Responder state is rebuilt from the stored hello and the same one-time prekey, so that
        // key must still be in the loaded identity when the MAC arrives.
        val id = identity.loadExisting(session.userId, session.deviceId)
        try {
            val t = hello.value.transcript
            val stored = requireNotNull(id.oneTime.firstOrNull { it.id == t.pqPreKeyId }) {
                "v3_responder_prekey_missing"
            }
            val responder = AegisV3HandshakeCrypto.respond(
                hello.value, pinnedInitiator, id.identitySeed, id.classicalSecret, id.classicalPublic,
                stored.secret, stored.public, 1, stored.id,
                "$peerUser:$peerDevice", localId(session),
            )
            try {
                // confirm takes the received MAC and returns the key schedule. persistConfirmed
                // then requires id.classicalSecret to derive to the responder ratchet key in the
                // transcript.
                val keys = responder.confirm(packet.mac)
                try {
                    persistConfirmed(session, existing, keys, id.classicalSecret)
                } finally { keys.clear() }
            } finally { responder.clear() }
        } finally { id.clearTemporarySecrets() }
    }

}
