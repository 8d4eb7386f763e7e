/*
 * Keeps one encrypted JSON document per account and device in the app's no-backup directory,
 * holding peer identity pins, handshake sessions and their epochs, one-time prekey claims,
 * processed-queue logs, an outbox, an inbox, sent history and at most one pending group send.
 * Every public method is synchronized on the shared instance and follows the same cycle: load
 * decrypts and parses the whole document, the method checks and changes it in memory, and save
 * seals and writes it back atomically. A check that fails throws before save, so the file keeps
 * its earlier content. Outgoing messages advance a session epoch and queue wire data in one save,
 * and markAccepted later archives them through NativeSentArchive. Incoming messages advance the
 * epoch and enter the inbox together, and delivered entries move to NativeReceivedArchive once the
 * inbox holds 150 or more.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/** Sealed per-account, per-device store for v3 handshake, session and message state. */
class AegisV3HandshakeStore private constructor(context: Context) {
    /**
     * The application context is kept so the process-wide singleton holds no shorter-lived
     * context.
     */
    private val app = context.applicationContext
    /**
     * Every account's file is sealed with the single key under this alias; with a different alias,
     * key() would generate a fresh key and recover could no longer open existing files.
     */
    private val alias = "voxera.native.aegis.v3.handshakes.v1"

    /**
     * The file name uses the SHA-256 hex digest of "user/device", so every pair maps to a fixed
     * 64-character name and the identifiers themselves never appear in it.
     */
    private fun path(user: String, device: Int): File {
        // Load and save both pass through here, so every public method rejects a user that is not
        // 36 hex digits or hyphens, or a device outside 1..127, before any disk access.
        require(Regex("^[0-9a-fA-F-]{36}$").matches(user) && device in 1..127)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$user/$device".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(app.noBackupFilesDir, "voxera_v3_handshakes_$digest.sealed")
    }

    /**
     * Returns the stored key when the alias exists and otherwise creates it: 256-bit AES, GCM with
     * no padding, randomized encryption required. That last flag is why protect lets the provider
     * choose the IV and then reads it back.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.getKey(alias, null)?.let { return it as SecretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Authenticated as GCM associated data, so a sealed file moved under another user or device
     * path fails authentication in recover even though the same key is used.
     */
    private fun aad(user: String, device: Int) =
        "voxera/aegis/v3/handshake-state/v1|$user|$device".toByteArray()

    /**
     * Output layout is one format byte (1), the 12-byte IV, then ciphertext with the GCM tag; a
     * 100-byte clear text becomes 1 + 12 + 100 + 16 = 129 bytes with the 128-bit tag recover
     * expects.
     */
    private fun protect(user: String, device: Int, clear: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad(user, device))
        // recover takes the IV from bytes 1 to 12, so any other IV length would make files
        // unreadable.
        require(cipher.iv.size == 12)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(clear)
    }

    private fun recover(user: String, device: Int, sealed: ByteArray): ByteArray {
        // The minimum of 30 is 13 header bytes plus a 16-byte tag plus at least one ciphertext
        // byte; the maximum leaves 64 bytes of overhead above the 16 MiB clear-text limit that
        // save enforces.
        require(sealed.size in 30..(16 * 1024 * 1024 + 64) && sealed[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, sealed.copyOfRange(1, 13)),
        )
        cipher.updateAAD(aad(user, device))
        // doFinal verifies the tag, so a wrong key, different user or device, or altered bytes
        // throw here and load fails instead of returning an empty document.
        return cipher.doFinal(sealed.copyOfRange(13, sealed.size))
    }

    /**
     * The starting document for a pair with no file yet. qaPeerBinding, qaPeerBindings and
     * pendingGroupSend are absent and appear only when first written.
     */
    private fun empty(user: String, device: Int) = JSONObject()
        .put("version", 1)
        .put("user", user)
        .put("device", device)
        .put("pins", JSONObject())
        .put("sessions", JSONObject())
        .put("retiredSessions", JSONObject())
        .put("retiredFrames", JSONObject())
        .put("oneTimeClaims", JSONObject())
        .put("acked", JSONObject())
        .put("outbox", JSONObject())
        .put("inbox", JSONObject())
        .put("sentHistory", JSONObject())

    private fun load(user: String, device: Int): JSONObject {
        val file = path(user, device)
        // AtomicFile can leave the data in a ".bak" sibling that readFully reads, so the state
        // counts as new only when neither file exists.
        if (!file.exists() && !File(file.path + ".bak").exists()) return empty(user, device)
        val clear = recover(user, device, AtomicFile(file).readFully())
        // The decrypted document must name the same user and device as the request and contain the
        // four core containers; any mismatch throws.
        return try {
            JSONObject(String(clear)).apply {
                require(
                    getInt("version") == 1 &&
                        getString("user") == user &&
                        getInt("device") == device &&
                        has("pins") &&
                        has("sessions") &&
                        has("oneTimeClaims") &&
                        has("acked"),
                )
                // Documents that lack these five later containers still load, with empty ones
                // added in memory and written on the next save.
                if (!has("outbox")) put("outbox", JSONObject())
                if (!has("inbox")) put("inbox", JSONObject())
                if (!has("sentHistory")) put("sentHistory", JSONObject())
                if (!has("retiredSessions")) put("retiredSessions", JSONObject())
                if (!has("retiredFrames")) put("retiredFrames", JSONObject())
            }
        } finally {
            // Clears the decrypted bytes whether parsing succeeded or threw.
            clear.fill(0)
        }
    }

    /**
     * Seals and writes the whole document. A failed size check or write throws to the caller and
     * leaves the earlier file in place.
     */
    private fun save(user: String, device: Int, state: JSONObject) {
        val atomic = AtomicFile(path(user, device))
        val text = state.toString().toByteArray()
        val sealed = try {
            // A serialized document of fewer than 10 bytes or more than 16 MiB is refused before
            // encryption, which keeps recover's size window consistent.
            require(text.size in 10..(16 * 1024 * 1024)) { "v3_handshake_state_oversize" }
            protect(user, device, text)
        } finally {
            text.fill(0)
        }
        // finishWrite replaces the file only after the full sealed blob is written; failWrite
        // discards the partial write, and the exception is rethrown so the caller sees the
        // failure.
        val output = atomic.startWrite()
        try {
            output.write(sealed)
            atomic.finishWrite(output)
        } catch (exception: Exception) {
            atomic.failWrite(output)
            throw exception
        } finally {
            sealed.fill(0)
        }
    }

    /**
     * Key shared by pins and qaPeerBindings, for example "<peer uuid>:3" for device 3.
     */
    private fun pinId(peer: String, device: Int) = "$peer:$device"

    /**
     * Records an identity for a peer device. The first value is stored, the same value again is a
     * no-op without a save, and a different value throws. The peer may be the same account on
     * another device but not this exact device.
     */
    @Synchronized
    fun pin(user: String, device: Int, peer: String, peerDevice: Int, independentlyVerifiedIdentity: ByteArray) {
        require(Regex("^[0-9a-fA-F-]{36}$").matches(peer) && peerDevice in 1..127 &&
            independentlyVerifiedIdentity.size == 32 && (peer != user || peerDevice != device))
        val state = load(user, device)
        val pins = state.getJSONObject("pins")
        val id = pinId(peer, peerDevice)
        val canonical = pins.optString(id)
        val encoded = AegisV3Crypto.encode(independentlyVerifiedIdentity)
        require(canonical.isEmpty() || canonical == encoded) {
            "v3_identity_changed_independent_reverification_required"
        }
        // Saves only when a new pin was added, since a matching pin leaves canonical equal to
        // encoded.
        if (canonical != encoded) {
            pins.put(id, encoded)
            save(user, device, state)
        }
    }

    /** Pins a QA peer identity and records which account and key its device is bound to. */
    @Synchronized
    fun pinQaPeer(
        user: String,
        device: Int,
        peer: String,
        peerDevice: Int,
        identity: ByteArray,
    ) {
        // Stricter than pin: the peer account and the peer device number must both differ from the
        // caller's own.
        require(
            Regex("[0-9a-fA-F-]{36}").matches(peer) &&
                peer != user &&
                peerDevice in 1..127 &&
                peerDevice != device &&
                identity.size == 32
        ) { "v3_qa_peer_binding_invalid" }
        val state = load(user, device)
        val encodedIdentity = AegisV3Crypto.encode(identity)
        val id = pinId(peer, peerDevice)
        // qaPeerBinding is the first QA binding ever stored. A later call using the same device
        // number but a different account or key throws; for example, after binding account A
        // device 2, binding account B device 2 fails.
        val singleBinding = state.optJSONObject("qaPeerBinding")
        if (singleBinding != null &&
            singleBinding.optInt("device") == peerDevice &&
            (singleBinding.optString("account") != peer || singleBinding.optString("identity") != encodedIdentity)
        ) {
            throw IllegalArgumentException("v3_qa_peer_device_rebound_to_new_account_or_key")
        }
        val manyBindings = state.optJSONObject("qaPeerBindings") ?: JSONObject()
        // Applies the same device-number rule to every stored binding, so one device number stays
        // tied to one account and key across all QA bindings.
        for (key in manyBindings.keys()) {
            val existing = manyBindings.getJSONObject(key)
            if (existing.optInt("device") == peerDevice &&
                (existing.optString("account") != peer || existing.optString("identity") != encodedIdentity)
            ) {
                throw IllegalArgumentException("v3_qa_peer_device_rebound_to_new_account_or_key")
            }
        }
        val existing = manyBindings.optJSONObject(id)
        if (existing != null) {
            require(
                existing.optString("account") == peer &&
                    existing.optInt("device") == peerDevice &&
                    existing.optString("identity") == encodedIdentity
            ) { "v3_qa_peer_identity_or_device_changed" }
        }
        val pins = state.getJSONObject("pins")
        val canonical = pins.optString(id)
        // Same pin rule as pin(): an existing pin for this peer device must equal the new
        // identity.
        require(canonical.isEmpty() || canonical == encodedIdentity) {
            "v3_identity_changed_independent_reverification_required"
        }
        // Writes whenever the binding, the pin or the single first binding is missing; when all
        // three already exist and matched the checks above, nothing is saved.
        if (existing == null || canonical.isEmpty() || singleBinding == null) {
            pins.put(id, encodedIdentity)
            manyBindings.put(
                id,
                JSONObject()
                    .put("account", peer)
                    .put("device", peerDevice)
                    .put("identity", encodedIdentity),
            )
            state.put("qaPeerBindings", manyBindings)
            // Only the first QA binding is kept here; later bindings go only into qaPeerBindings.
            if (singleBinding == null) {
                state.put("qaPeerBinding", JSONObject().put("account", peer).put("device", peerDevice).put("identity", encodedIdentity))
            }
            save(user, device, state)
        }
    }

    /**
     * Returns the 32-byte pinned identity and throws when no pin exists for that peer device.
     */
    @Synchronized
    fun peerPin(user: String, device: Int, peer: String, peerDevice: Int): ByteArray {
        val encoded = load(user, device).getJSONObject("pins").optString(pinId(peer, peerDevice))
        require(encoded.isNotEmpty()) { "v3_out_of_band_peer_pin_required" }
        return AegisV3Crypto.decodeCanonical(encoded, 32)
    }

    /**
     * Each call parses the file again, so changes to the returned record do not persist until it
     * is passed to saveRecord.
     */
    @Synchronized
    fun record(user: String, device: Int, sid: String): JSONObject? {
        require(Regex("[0-9a-fA-F-]{36}").matches(sid))
        return load(user, device).getJSONObject("sessions").optJSONObject(sid)
    }

    /**
     * Validates the record's peer, peer device, role and phase before any load.
     */
    @Synchronized
    fun saveRecord(user: String, device: Int, sid: String, record: JSONObject) {
        require(Regex("[0-9a-fA-F-]{36}").matches(sid) && Regex("^[0-9a-fA-F-]{36}$").matches(record.optString("peer")) && record.optInt("peerDevice") in 1..127 && record.optString("role") in listOf("initiator", "responder") && record.optString("phase") in listOf("pending", "confirmed"))
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        // An existing session id cannot be reused for a different peer, device, role or hello
        // value. getString throws when the new record lacks one of these fields.
        sessions.optJSONObject(sid)?.let { old ->
            require(old.optString("peer") == record.getString("peer") && old.optInt("peerDevice") == record.getInt("peerDevice") && old.optString("role") == record.getString("role") && old.optString("hello") == record.getString("hello")) { "v3_handshake_session_reuse" }
            // Phase may go from pending to confirmed but never from confirmed back to pending.
            if (old.optString("phase") == "confirmed") require(record.optString("phase") == "confirmed") { "v3_handshake_rollback_rejected" }
        }
        sessions.put(sid, record); save(user, device, state)
    }

    /**
     * Removes every session with this peer device. Confirmed ones move to retiredSessions and
     * pending ones are dropped. Returns the id of the last confirmed session met in key order, or
     * null if none, and saves only when something was removed.
     */
    @Synchronized
    fun retirePeerSession(user: String, device: Int, peer: String, peerDevice: Int): String? {
        val state = load(user, device); val sessions = state.getJSONObject("sessions"); val retired = state.getJSONObject("retiredSessions")
        var previous: String? = null
        var changed = false
        // The key set is copied to a list first so sessions are not removed from the object while
        // its keys are being iterated.
        sessions.keys().asSequence().toList().forEach { sid ->
            val record = sessions.getJSONObject(sid)
            if (record.optString("peer") == peer && record.optInt("peerDevice") == peerDevice) {
                if (record.optString("phase") == "confirmed") { retired.put(sid, record); previous = sid }
                sessions.remove(sid); changed = true
            }
        }
        if (changed) save(user, device, state)
        return previous
    }

    /**
     * True only when the retired record belongs to this peer device and was confirmed; an unknown
     * sid returns false.
     */
    @Synchronized
    fun isRetiredSession(user: String, device: Int, peer: String, peerDevice: Int, sid: String): Boolean {
        val record = load(user, device).getJSONObject("retiredSessions").optJSONObject(sid) ?: return false
        return record.optString("peer") == peer && record.optInt("peerDevice") == peerDevice && record.optString("phase") == "confirmed"
    }

    /**
     * Reads the retired-frame log without checking the qid format, unlike the marking method.
     */
    @Synchronized
    fun retiredFrameHandled(user: String, device: Int, qid: String) = load(user, device).getJSONObject("retiredFrames").optBoolean(qid, false)

    @Synchronized
    fun markRetiredFrameHandled(user: String, device: Int, qid: String) {
        require(Regex("[0-9]{1,19}").matches(qid))
        val state = load(user, device); val acked = state.getJSONObject("retiredFrames")
        // The log is capped at 5000 entries. At the cap, a new qid throws, while re-marking a qid
        // already present still succeeds.
        if (acked.length() >= 5000 && !acked.optBoolean(qid)) throw IllegalArgumentException("v3_retired_frame_log_full")
        acked.put(qid, true); save(user, device, state)
    }

    /**
     * Binds one-time prekey id 1..16777215 to a session. Repeating the same sid is a no-op; a
     * different sid for a claimed id throws.
     */
    @Synchronized
    fun claimOneTime(user: String, device: Int, id: Int, sid: String) {
        require(id in 1 until 0x1000000 && Regex("[0-9a-fA-F-]{36}").matches(sid))
        val state = load(user, device)
        val claims = state.getJSONObject("oneTimeClaims")
        val existing = claims.optString(id.toString())
        require(existing.isEmpty() || existing == sid) { "v3_one_time_prekey_reuse_blocked" }
        if (existing.isEmpty()) {
            claims.put(id.toString(), sid)
            save(user, device, state)
        }
    }

    /**
     * claimed holds every claimed id, and reserved holds only those whose claiming session still
     * exists and is pending. A claim by a confirmed, retired or removed session counts only as
     * claimed.
     */
    @Synchronized
    fun oneTimeKeyUsage(user: String, device: Int): OneTimeKeyUsage {
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        val claims = state.getJSONObject("oneTimeClaims")
        val claimed = mutableSetOf<Int>()
        val reserved = mutableSetOf<Int>()
        val keys = claims.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A non-numeric key throws NumberFormatException, so a damaged claims map fails the
            // whole call.
            val id = key.toInt()
            require(id in 1 until 0x1000000)
            val sid = claims.getString(key)
            claimed += id
            if (sessions.optJSONObject(sid)?.optString("phase") == "pending") reserved += id
        }
        return OneTimeKeyUsage(claimed, reserved)
    }

    @Synchronized
    fun isHandled(user: String, device: Int, qid: String): Boolean {
        require(Regex("[0-9]{1,19}").matches(qid))
        return load(user, device).getJSONObject("acked").optBoolean(qid, false)
    }

    /**
     * Same 5000-entry cap and re-mark rule as markRetiredFrameHandled, applied to the acked log.
     */
    @Synchronized
    fun markHandled(user: String, device: Int, qid: String) {
        require(Regex("[0-9]{1,19}").matches(qid))
        val state = load(user, device)
        val acked = state.getJSONObject("acked")
        if (acked.length() >= 5000 && !acked.optBoolean(qid)) {
            throw IllegalArgumentException("v3_handshake_ack_log_full_review_required")
        }
        acked.put(qid, true)
        save(user, device, state)
    }

    /**
     * Advances one session's epoch and queues one outgoing wire in the same save. An entry written
     * here has no mode, which is how pendingOutbound tells it apart from fanout entries.
     */
    @Synchronized
    fun commitOutgoing(user: String, device: Int, sid: String, expectedEpoch: Int, nextRecord: JSONObject, clientId: String, wire: ByteArray) {
        require(Regex("[0-9a-fA-F-]{36}").matches(clientId) && wire.size in 32..65536)
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        val current = sessions.getJSONObject(sid)
        // Compare-and-set on the epoch: with expectedEpoch 4, the stored epoch must be 4 and
        // nextRecord's epoch 5. A stored record without an epoch reads as -1 and never matches,
        // and excluding Int.MAX_VALUE keeps the +1 from overflowing. An unknown sid throws from
        // getJSONObject.
        require(current.getString("phase") == "confirmed" && current.optInt("epoch", -1) == expectedEpoch && expectedEpoch in 0 until Int.MAX_VALUE && nextRecord.getInt("epoch") == expectedEpoch + 1) { "v3_ratchet_epoch_cas_rejected" }
        val outbox = state.getJSONObject("outbox")
        // Blocks while any earlier entry is unaccepted or once 100 entries exist. This method does
        // not prune accepted entries; commitOutgoingBatch does.
        if (outbox.length() >= 100 || outbox.keys().asSequence().any { !outbox.getJSONObject(it).optBoolean("accepted") }) {
            throw IllegalArgumentException("v3_unacknowledged_outbound_requires_retry")
        }
        require(!outbox.has(clientId)) { "v3_duplicate_outbound_id" }
        sessions.put(sid, nextRecord)
        outbox.put(clientId, JSONObject().put("sid", sid).put("wire", AegisV3Crypto.encode(wire)).put("accepted", false))
        save(user, device, state)
    }

    data class ConfirmedPeer(
        val userId: String,
        val deviceId: Int,
        val identityKey: String,
    )

    /**
     * Lists each confirmed current session's peer device once, keyed by pinId, with its stored pin
     * string. A confirmed session without a pin makes getString throw.
     */
    @Synchronized
    fun confirmedPeers(user: String, device: Int): List<ConfirmedPeer> {
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        val pins = state.getJSONObject("pins")
        val peers = linkedMapOf<String, ConfirmedPeer>()
        val ids = sessions.keys()
        while (ids.hasNext()) {
            val session = sessions.getJSONObject(ids.next())
            if (session.optString("phase") != "confirmed") continue
            val userId = session.getString("peer")
            val peerDeviceId = session.getInt("peerDevice")
            // A confirmed session naming this same user and device is treated as corrupt state and
            // throws.
            require(Regex("^[0-9a-fA-F-]{36}$").matches(userId) && peerDeviceId in 1..127 &&
                (userId != user || peerDeviceId != device)) { "v3_invalid_confirmed_peer" }
            val keyId = pinId(userId, peerDeviceId)
            val key = pins.getString(keyId)
            // The decoded bytes are zeroed and dropped; only the encoded pin string is returned.
            AegisV3Crypto.decodeCanonical(key, 32).fill(0)
            peers[keyId] = ConfirmedPeer(userId, peerDeviceId, key)
        }
        return peers.values.toList()
    }

    /** Confirmed peers from both retired and current sessions. */
    @Synchronized
    fun conversationPeers(user: String, device: Int): List<ConfirmedPeer> {
        val state = load(user, device)
        val pins = state.getJSONObject("pins")
        val peers = linkedMapOf<String, ConfirmedPeer>()
        for (container in
            listOf(
                state.getJSONObject("retiredSessions"),
                state.getJSONObject("sessions"),
            )) {
            val ids = container.keys()
            while (ids.hasNext()) {
                val session = container.getJSONObject(ids.next())
                if (session.optString("phase") != "confirmed") continue
                val userId = session.getString("peer")
                val peerDeviceId = session.getInt("peerDevice")
                require(
                    Regex("^[0-9a-fA-F-]{36}$").matches(userId) &&
                        peerDeviceId in 1..127 &&
                        (userId != user || peerDeviceId != device),
                ) { "v3_invalid_conversation_peer" }
                val keyId = pinId(userId, peerDeviceId)
                val key = pins.getString(keyId)
                AegisV3Crypto.decodeCanonical(key, 32).fill(0)
                peers[keyId] = ConfirmedPeer(userId, peerDeviceId, key)
            }
        }
        return peers.values.toList()
    }

    /** Moves server-accepted sent-history entries into the sent archive. */
    @Synchronized
    private fun compactAcceptedSent(user: String, device: Int) {
        val state = load(user, device)
        val sent = state.getJSONObject("sentHistory")
        val accepted = sent.keys().asSequence()
            .filter { sent.getJSONObject(it).optBoolean("serverAccepted") }
            .toList()
        if (accepted.isEmpty()) return
        val archive = NativeSentArchive(app)
        accepted.forEach { clientId ->
            archive.archiveAccepted(user, device, clientId, sent.getJSONObject(clientId))
        }
        accepted.forEach(sent::remove)
        save(user, device, state)
    }

    @Synchronized
    fun commitOutgoingBatch(
        user: String,
        device: Int,
        recipient: String,
        clientId: String,
        steps: List<OutgoingStep>,
        plaintext: ByteArray,
    ) {
        // Runs before this method's own load so accepted entries no longer count toward the
        // 40-entry sent-history limit checked below.
        compactAcceptedSent(user, device)
        require(
            Regex("^[0-9a-fA-F-]{36}$").matches(recipient) &&
                Regex("^[0-9a-fA-F-]{36}$").matches(clientId) &&
                steps.size in 1..127 &&
                steps.map { it.deviceId }.distinct().size == steps.size
        ) { "v3_invalid_fanout" }
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        val outbox = state.getJSONObject("outbox")
        val sentHistory = state.getJSONObject("sentHistory")
        // While a group send is reserved, only a batch whose plaintext encodes to the same value
        // as the reserved wire may go out; any other message throws.
        state.optJSONObject("pendingGroupSend")?.let { pending ->
            require(
                AegisV3Crypto.encode(plaintext) == pending.getString("wire"),
            ) { "v3_previous_group_message_pending" }
        }
        require(
            plaintext.size in 1..4096 &&
                sentHistory.length() < 40 &&
                !sentHistory.has(clientId)
        ) { "v3_local_sent_history_capacity_or_id_invalid" }
        // The client id must be new and every earlier outbox entry accepted; otherwise the earlier
        // batch has to be retried first.
        require(
            !outbox.has(clientId) &&
                outbox.keys().asSequence().all { outbox.getJSONObject(it).optBoolean("accepted") }
        ) { "v3_retry_previous_batch_first" }
        val frames = JSONObject()
        // Every step is checked before any session changes. Each target device must be distinct,
        // not the sender's own device, hold a confirmed session with the recipient at the stated
        // epoch, and come with a nextRecord for the same sid, peer and device at epoch + 1.
        steps.forEach { step ->
            require(
                step.deviceId in 1..127 &&
                    (recipient != user || step.deviceId != device) &&
                    step.wire.size in 32..65536
            ) { "v3_invalid_target_frame" }
            val current = sessions.getJSONObject(step.sid)
            require(
                current.getString("phase") == "confirmed" &&
                    current.getString("peer") == recipient &&
                    current.getInt("peerDevice") == step.deviceId &&
                    current.optInt("epoch", -1) == step.epoch &&
                    step.epoch in 0 until Int.MAX_VALUE &&
                    step.nextRecord.getInt("epoch") == step.epoch + 1 &&
                    step.nextRecord.getString("sid") == step.sid &&
                    step.nextRecord.getString("peer") == recipient &&
                    step.nextRecord.getInt("peerDevice") == step.deviceId
            ) { "v3_fanout_epoch_or_peer_changed" }
        }
        steps.forEach { step ->
            sessions.put(step.sid, step.nextRecord)
            frames.put(
                step.deviceId.toString(),
                JSONObject()
                    .put("sid", step.sid)
                    .put("wire", AegisV3Crypto.encode(step.wire)),
            )
        }
        // Accepted entries are pruned before the new entry is added, so the outbox holds only this
        // batch once saved.
        outbox.keys().asSequence()
            .filter { outbox.getJSONObject(it).optBoolean("accepted") }
            .toList()
            .forEach(outbox::remove)
        outbox.put(
            clientId,
            JSONObject()
                .put("mode", "fanout")
                .put("recipient", recipient)
                .put("frames", frames)
                .put("accepted", false),
        )
        // The sent-history copy begins unaccepted; markAccepted archives it and removes it once
        // the server accepts the batch.
        sentHistory.put(
            clientId,
            JSONObject()
                .put("recipient", recipient)
                .put("plaintext", AegisV3Crypto.encode(plaintext))
                .put("createdAtMs", System.currentTimeMillis())
                .put("serverAccepted", false),
        )
        save(user, device, state)
    }

    data class PendingGroupSend(
        val groupId: String,
        val revision: Int,
        val rosterHash: String,
        val wire: String,
        val remaining: Map<String, List<Int>>,
    )

    data class OutgoingStep(
        val deviceId: Int,
        val sid: String,
        val epoch: Int,
        val nextRecord: JSONObject,
        val wire: ByteArray,
    )

    /**
     * Returns the reserved group send after checking every stored field: group id format, positive
     * revision, 64-character lowercase hex roster hash, and a wire that NativeV3GroupWire.decode
     * reads for this user with the same group id and revision.
     */
    @Synchronized
    fun pendingGroupSend(user: String, device: Int): PendingGroupSend? {
        val state = load(user, device)
        val pending = state.optJSONObject("pendingGroupSend") ?: return null
        val groupId = pending.getString("groupId")
        val revision = pending.getInt("revision")
        val rosterHash = pending.getString("rosterHash")
        require(
            Regex("^[0-9a-fA-F-]{36}$").matches(groupId) &&
                revision > 0 &&
                Regex("^[0-9a-f]{64}$").matches(rosterHash)
        )
        val wire = pending.getString("wire")
        val wireBytes = AegisV3Crypto.decodeCanonicalUnknown(wire, 1, 4096)
        /**
         * The decoded bytes are zeroed once converted to text, whether or not conversion throws.
         */
        val wireText = try {
            String(wireBytes)
        } finally {
            wireBytes.fill(0)
        }
        require(
            NativeV3GroupWire.decode(wireText, user)?.let {
                it.groupId == groupId && it.revision == revision
            } ?: false
        )
        val remainingObject = pending.getJSONObject("remaining")
        val remaining = linkedMapOf<String, List<Int>>()
        /**
         * Here user is the remaining-map key, which shadows the method's user parameter. Keys are
         * sorted so the result has a stable order.
         */
        remainingObject.keys().asSequence().sorted().forEach { user ->
            val array = remainingObject.getJSONArray(user)
            val devices = (0 until array.length()).map(array::getInt)
            require(Regex("^[0-9a-fA-F-]{36}$").matches(user) && devices.size in 1..127 &&
                devices.all { it in 1..127 } && devices.distinct().size == devices.size)
            remaining[user] = devices
        }
        /**
         * markAccepted deletes pendingGroupSend once remaining empties, so an empty stored map is
         * treated as invalid.
         */
        require(remaining.isNotEmpty()) { "v3_empty_pending_group" }
        return PendingGroupSend(groupId, revision, rosterHash, wireText, remaining)
    }

    /**
     * Reserves one group message with its per-account target devices. Only one reservation may
     * exist at a time, and no unaccepted outbox entry may be waiting. The sender's own device may
     * not be listed under the sender's own account.
     */
    @Synchronized
    fun reserveGroupSend(
        user: String,
        device: Int,
        groupId: String,
        revision: Int,
        rosterHash: String,
        wire: String,
        targets: Map<String, List<Int>>,
    ) {
        // The wire must decode for this user with the given group id and revision, be 1..4096
        // bytes, and name 1..256 target accounts.
        val parsed = NativeV3GroupWire.decode(wire, user)
        val wireBytes = wire.toByteArray()
        try {
            require(
                parsed != null &&
                    parsed.groupId == groupId &&
                    parsed.revision == revision &&
                    Regex("^[0-9a-f]{64}$").matches(rosterHash) &&
                    wireBytes.size in 1..4096 &&
                    targets.size in 1..256
            )
            val state = load(user, device)
            require(!state.has("pendingGroupSend")) {
                "v3_previous_group_message_pending"
            }
            val outbox = state.getJSONObject("outbox")
            require(
                outbox.keys().asSequence().all {
                    outbox.getJSONObject(it).optBoolean("accepted")
                }
            ) { "v3_retry_previous_batch_first" }
            val remaining = JSONObject()
            targets.toSortedMap().forEach { (target, devices) ->
                require(
                    Regex("^[0-9a-fA-F-]{36}$").matches(target) &&
                        devices.size in 1..127 &&
                        devices.all { it in 1..127 } &&
                        devices.distinct().size == devices.size &&
                        (target != user || !devices.contains(device))
                )
                // Device lists are stored sorted, and accounts are written in sorted order through
                // toSortedMap.
                remaining.put(target, JSONArray(devices.sorted()))
            }
            state.put(
                "pendingGroupSend",
                JSONObject()
                    .put("groupId", groupId)
                    .put("revision", revision)
                    .put("rosterHash", rosterHash)
                    .put("wire", AegisV3Crypto.encode(wireBytes))
                    .put("remaining", remaining),
            )
            save(user, device, state)
        } finally {
            wireBytes.fill(0)
        }
    }

    data class PendingFanout(val id: String, val recipient: String, val frames: Map<Int, String>)

    /**
     * Lists unaccepted fanout entries. Frame wires stay in their stored encoded form, keyed by
     * target device 1..127.
     */
    @Synchronized
    fun pendingFanouts(user: String, device: Int): List<PendingFanout> {
        val outbox = load(user, device).getJSONObject("outbox")
        return outbox.keys().asSequence().mapNotNull { id ->
            val item = outbox.getJSONObject(id)
            if (item.optBoolean("accepted") || item.optString("mode") != "fanout") return@mapNotNull null
            val frames = item.getJSONObject("frames")
            val decoded = frames.keys().asSequence().associate { key ->
                val target = key.toInt()
                require(target in 1..127)
                target to frames.getJSONObject(key).getString("wire")
            }
            PendingFanout(id, item.getString("recipient"), decoded)
        }.toList()
    }

    /**
     * Lists unaccepted entries without fanout mode, which are the ones commitOutgoing writes, with
     * their wire decoded to 32..65536 bytes.
     */
    @Synchronized
    fun pendingOutbound(user: String, device: Int): List<Pair<String, ByteArray>> {
        val state = load(user, device)
        val outbox = state.getJSONObject("outbox")
        return outbox.keys().asSequence()
            .filter {
                val item = outbox.getJSONObject(it)
                !item.optBoolean("accepted") && item.optString("mode") != "fanout"
            }
            .map { it to AegisV3Crypto.decodeCanonicalUnknown(outbox.getJSONObject(it).getString("wire"), 32, 65536) }
            .toList()
    }

    /**
     * Flags an outbox entry as accepted and throws for an unknown client id. A sent-history entry,
     * when present, is archived with serverAccepted true, may settle one recipient of the pending
     * group send, and is then removed; the save happens after all of this.
     */
    @Synchronized
    fun markAccepted(user: String, device: Int, clientId: String) {
        val state = load(user, device)
        val outbox = state.getJSONObject("outbox")
        require(outbox.has(clientId)); outbox.getJSONObject(clientId).put("accepted", true)
        val sentHistory = state.getJSONObject("sentHistory")
        sentHistory.optJSONObject(clientId)?.let { history ->
            // Archive the accepted copy before the sent-history entry is removed.
            val completed = JSONObject(history.toString()).put("serverAccepted", true)
            NativeSentArchive(app).archiveAccepted(user, device, clientId, completed)
            state.optJSONObject("pendingGroupSend")?.let { pending ->
                val frame = outbox.getJSONObject(clientId)
                if (frame.optString("mode") == "fanout") {
                    val recipient = frame.getString("recipient")
                    val remaining = pending.getJSONObject("remaining")
                    val devices = remaining.optJSONArray(recipient)?.let { array ->
                        (0 until array.length()).map(array::getInt)
                    }
                    val accepted = frame.getJSONObject("frames").keys().asSequence()
                        .map(String::toInt).toSet()
                    // When the check passes for the recipient's remaining devices, the frame's
                    // device set, the history plaintext and the reserved wire, that recipient is
                    // settled; the reservation ends once no recipients remain.
                    if (v3GroupConfirmationMatches(
                            devices,
                            accepted,
                            history.optString("plaintext"),
                            pending.getString("wire"),
                        )
                    ) {
                        remaining.remove(recipient)
                        if (remaining.length() == 0) state.remove("pendingGroupSend")
                    }
                }
            }
            sentHistory.remove(clientId)
        }
        save(user, device, state)
    }

    /** Stores the verified message in the inbox and advances the session epoch in the same save. */
    @Synchronized
    fun commitIncoming(user: String, device: Int, sid: String, expectedEpoch: Int, nextRecord: JSONObject, queueId: String, verifiedPlain: ByteArray, exactWire: ByteArray) {
        require(Regex("[0-9]{1,19}").matches(queueId) && verifiedPlain.size in 1..4096 && exactWire.size in 32..65536)
        val state = load(user, device)
        compactReadInbox(user, device, state)
        val sessions = state.getJSONObject("sessions")
        val current = sessions.getJSONObject(sid)
        val inbox = state.getJSONObject("inbox")
        // A queue id already in the inbox or the received archive is rejected as a replay. The
        // epoch rule matches commitOutgoing: expectedEpoch 7 needs stored epoch 7 and nextRecord
        // epoch 8.
        require(!inbox.has(queueId) && !NativeReceivedArchive(app).has(user, device, queueId) && current.getString("phase") == "confirmed" && current.optInt("epoch", -1) == expectedEpoch && nextRecord.getInt("epoch") == expectedEpoch + 1) { "v3_inbound_replay_or_cas_rejected" }
        // The 500 limit counts every inbox entry, delivered or not, that remains after compaction.
        if (inbox.length() >= 500) {
            throw IllegalArgumentException("v3_inbox_unread_storage_full")
        }
        sessions.put(sid, nextRecord)
        // Only the SHA-256 hex of the exact wire is stored, alongside the verified plaintext and
        // the receive time.
        inbox.put(queueId, JSONObject().put("sid", sid).put("plaintext", AegisV3Crypto.encode(verifiedPlain)).put("wireHash", MessageDigest.getInstance("SHA-256").digest(exactWire).joinToString("") { "%02x".format(it) }).put("appDelivered", false).put("receivedAtMs", System.currentTimeMillis()))
        save(user, device, state)
    }

    /**
     * Changes only the given document and leaves saving to the caller. Below 150 entries nothing
     * happens; at 150 or more, every delivered entry is archived and removed, so 150 entries with
     * 30 delivered leave 120.
     */
    private fun compactReadInbox(user: String, device: Int, doc: JSONObject) {
        val inbox = doc.getJSONObject("inbox")
        if (inbox.length() < 150) return
        val sessions = doc.getJSONObject("sessions")
        val retiredSessions = doc.getJSONObject("retiredSessions")
        val archive = NativeReceivedArchive(app)
        val delivered = inbox.keys().asSequence()
            .filter { inbox.getJSONObject(it).optBoolean("appDelivered") }
            .toList()
        // Delivered entries are archived under the peer of their session, which must still be in
        // sessions or retiredSessions.
        delivered.forEach { queueId ->
            val entry = inbox.getJSONObject(queueId)
            // The entry's sid is looked up in current sessions, then retired ones; if it is in
            // neither, getJSONObject throws.
            val session = sessions.optJSONObject(entry.getString("sid"))
                ?: retiredSessions.getJSONObject(entry.getString("sid"))
            archive.archive(
                user,
                device,
                queueId,
                entry,
                session.getString("peer"),
                session.getInt("peerDevice"),
            )
        }
        delivered.forEach(inbox::remove)
    }

    /**
     * True when the queue id is waiting in the inbox or already in the received archive, which
     * together form the replay check commitIncoming uses.
     */
    @Synchronized
    fun receivedAlready(user: String, device: Int, queueId: String) =
        load(user, device).getJSONObject("inbox").has(queueId) ||
            NativeReceivedArchive(app).has(user, device, queueId)

    /**
     * Returns every undelivered inbox item with decoded plaintext, whatever session it belongs to.
     */
    @Synchronized
    fun readInbox(user: String, device: Int): List<Pair<String, ByteArray>> {
        val inbox = load(user, device).getJSONObject("inbox")
        return inbox.keys().asSequence()
            .filter { !inbox.getJSONObject(it).optBoolean("appDelivered") }
            .map { it to AegisV3Crypto.decodeCanonicalUnknown(inbox.getJSONObject(it).getString("plaintext"), 1, 4096) }
            .toList()
    }

    /** Returns unread inbox items bound to the exact confirmed peer. */
    @Synchronized
    fun readInboxForPeer(user: String, device: Int, peerUser: String, peerDevice: Int): List<Pair<String, ByteArray>> {
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        // Both current and retired confirmed sessions with this peer device count.
        val eligibleSessions = linkedSetOf<String>()
        // Both current and retired confirmed sessions with this peer device qualify, so messages
        // received before a rekey still show.
        for (container in listOf(sessions, state.getJSONObject("retiredSessions"))) {
            val ids = container.keys()
            while (ids.hasNext()) {
                val candidate = ids.next()
                val record = container.getJSONObject(candidate)
                if (record.optString("phase") == "confirmed" &&
                    record.optString("peer") == peerUser &&
                    record.optInt("peerDevice") == peerDevice
                ) eligibleSessions += candidate
            }
        }
        val inbox = state.getJSONObject("inbox")
        return inbox.keys().asSequence()
            .filter { queueId ->
                val item = inbox.getJSONObject(queueId)
                !item.optBoolean("appDelivered") && eligibleSessions.contains(item.optString("sid"))
            }
            .map { queueId ->
                queueId to AegisV3Crypto.decodeCanonicalUnknown(
                    inbox.getJSONObject(queueId).getString("plaintext"),
                    1,
                    4096,
                )
            }
            .toList()
    }

    data class ConversationRecord(
        val queueId: String,
        val plaintext: ByteArray,
        val isRead: Boolean,
        val receivedAtMs: Long?,
    )

    /**
     * Merges archived and inbox messages received from the peer device into
     * one list ordered by receive time.
     */
    @Synchronized
    fun readConversationHistoryForPeer(
        user: String,
        device: Int,
        peerUser: String,
        peerDevice: Int,
    ): List<ConversationRecord> {
        require(Regex("^[0-9a-fA-F-]{36}$").matches(peerUser) && peerDevice in 1..127)
        val state = load(user, device)
        val eligibleSessions = linkedSetOf<String>()
        for (container in listOf(state.getJSONObject("sessions"), state.getJSONObject("retiredSessions"))) {
            val ids = container.keys()
            while (ids.hasNext()) {
                val candidate = ids.next()
                val record = container.getJSONObject(candidate)
                if (record.optString("phase") == "confirmed" &&
                    record.optString("peer") == peerUser &&
                    record.optInt("peerDevice") == peerDevice
                ) eligibleSessions += candidate
            }
        }
        val records = mutableListOf<ConversationRecord>()
        NativeReceivedArchive(app).forPeer(user, device, peerUser, peerDevice).forEach { record ->
            records += ConversationRecord(record.queueId, record.plaintext, true, record.receivedAtMs)
        }
        val inbox = state.getJSONObject("inbox")
        try {
            val ids = inbox.keys()
            while (ids.hasNext()) {
                val queueId = ids.next()
                val item = inbox.getJSONObject(queueId)
                if (!eligibleSessions.contains(item.optString("sid"))) continue
                records += ConversationRecord(
                    queueId,
                    AegisV3Crypto.decodeCanonicalUnknown(item.getString("plaintext"), 1, 4096),
                    item.optBoolean("appDelivered"),
                    item.optLong("receivedAtMs", 0L).takeIf { it > 0 },
                )
            }
            return records.sortedBy { it.receivedAtMs ?: Long.MAX_VALUE }
        } catch (exception: Exception) {
            // On failure, plaintexts collected so far are zeroed before rethrowing.
            records.forEach { it.plaintext.fill(0) }
            throw exception
        }
    }

    /** Marks the given inbox entries from this peer as delivered. */
    @Synchronized
    fun markConversationRead(user: String, device: Int, peerUser: String, queueIds: List<String>) {
        require(queueIds.size in 1..200 && queueIds.distinct().size == queueIds.size)
        val state = load(user, device)
        val sessions = state.getJSONObject("sessions")
        val eligibleSessions = buildSet {
            sessions.keys().asSequence().forEach { sid ->
                val record = sessions.getJSONObject(sid)
                if (record.optString("phase") == "confirmed" && record.optString("peer") == peerUser) add(sid)
            }
        }
        require(eligibleSessions.isNotEmpty())
        val inbox = state.getJSONObject("inbox")
        // Every id is checked before any flag changes, so one bad id leaves all entries unread.
        queueIds.forEach { queueId ->
            require(Regex("^[0-9]{1,19}$").matches(queueId))
            require(inbox.has(queueId))
            require(inbox.getJSONObject(queueId).optString("sid") in eligibleSessions)
        }
        queueIds.forEach { inbox.getJSONObject(it).put("appDelivered", true) }
        // Marking items delivered can push the inbox over the compaction threshold, and this save
        // persists both changes.
        compactReadInbox(user, device, state)
        save(user, device, state)
    }

    /**
     * Returns nothing unless a current confirmed session with this peer exists. Archived accepted
     * entries come first; sent-history entries not already listed are added, and the result is
     * sorted by creation time, then client id.
     */
    @Synchronized
    fun readSentHistoryForPeer(user: String, device: Int, peerUser: String): List<SentConversationRecord> {
        require(Regex("^[0-9a-fA-F-]{36}$").matches(peerUser))
        val state = load(user, device)
        val eligible = state.getJSONObject("sessions").keys().asSequence().any {
            val record = state.getJSONObject("sessions").getJSONObject(it)
            record.optString("phase") == "confirmed" && record.optString("peer") == peerUser
        }
        if (!eligible) return emptyList()
        val sentHistory = state.getJSONObject("sentHistory")
        val accepted = mutableListOf<SentConversationRecord>()
        try {
            NativeSentArchive(app).acceptedForPeer(user, device, peerUser).forEach { (clientId, record) ->
                accepted += SentConversationRecord(
                    clientId,
                    AegisV3Crypto.decodeCanonicalUnknown(
                        record.getString("plaintext"),
                        1,
                        4096,
                    ),
                    record.getLong("createdAtMs"),
                    true,
                )
            }
            val keys = sentHistory.keys()
            while (keys.hasNext()) {
                val clientId = keys.next()
                // Skips a history entry already returned from the archive, so a message archived
                // before its history entry was removed appears once.
                if (accepted.any { it.clientId == clientId }) continue
                val record = sentHistory.getJSONObject(clientId)
                if (record.optString("recipient") != peerUser) continue
                require(Regex("^[0-9a-fA-F-]{36}$").matches(clientId))
                val createdAt = record.getLong("createdAtMs")
                require(createdAt > 0)
                accepted += SentConversationRecord(
                    clientId,
                    AegisV3Crypto.decodeCanonicalUnknown(
                        record.getString("plaintext"),
                        1,
                        4096,
                    ),
                    createdAt,
                    record.optBoolean("serverAccepted"),
                )
            }
            return accepted.sortedWith(
                compareBy<SentConversationRecord> { it.createdAtMs }
                    .thenBy { it.clientId },
            )
        } catch (exception: Exception) {
            // On failure, plaintexts collected so far are zeroed before rethrowing.
            accepted.forEach { it.plaintext.fill(0) }
            throw exception
        }
    }

    data class SentConversationRecord(
        val clientId: String,
        val plaintext: ByteArray,
        val createdAtMs: Long,
        val serverAccepted: Boolean,
    )

    /**
     * Flags one inbox entry delivered and throws for an unknown id. Unlike markConversationRead,
     * it neither checks the id format nor compacts the inbox.
     */
    @Synchronized
    fun markDelivered(user: String, device: Int, queueId: String) {
        val state = load(user, device)
        val inbox = state.getJSONObject("inbox")
        require(inbox.has(queueId)); inbox.getJSONObject(queueId).put("appDelivered", true)
        save(user, device, state)
    }

    /**
     * Returns the first session in key order for this peer device in any phase, or null.
     */
    @Synchronized fun findOpen(user: String, device: Int, peer: String, peerDevice: Int): JSONObject? {
        val sessions = load(user, device).getJSONObject("sessions")
        val ids = sessions.keys()
        while (ids.hasNext()) { val record = sessions.getJSONObject(ids.next()); if (record.optString("peer") == peer && record.optInt("peerDevice") == peerDevice) return record }
        return null
    }

    data class OneTimeKeyUsage(
        val claimed: Set<Int>,
        val reserved: Set<Int>,
    )

    /**
     * All accounts share one instance, so its synchronized methods serialize every store access in
     * the process.
     */
    companion object {
        @Volatile
        private var instance: AegisV3HandshakeStore? = null

        /**
         * Double-checked creation: the volatile field makes a fully built instance visible to
         * other threads, and the lock on the companion object prevents a second construction.
         */
        fun shared(context: Context): AegisV3HandshakeStore = instance ?: synchronized(this) {
            instance ?: AegisV3HandshakeStore(context.applicationContext).also { instance = it }
        }
    }
}
