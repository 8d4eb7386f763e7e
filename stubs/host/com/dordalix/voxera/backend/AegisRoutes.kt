/*
 * Part of the backend replacement: the aegis endpoints. A relay for Aegis V3 end-to-end
 * encryption: it keeps the public bundles devices register (checking their signatures), hands a
 * one-time prekey out with each bundle, finds accounts by phone number, queues handshake packets
 * and encrypted frames per recipient device until acknowledged, runs device approval and the
 * previous app's identity migration by signed challenges. It never sees a private key or plaintext.
 */
package com.dordalix.voxera.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class AegisRoutes(private val backend: VoxeraBackend) {
    private val state get() = AegisState.of(backend)
    private val random = SecureRandom()
    private val uuid = Regex("^[0-9a-fA-F-]{36}$")

    fun register(router: Router) {
        router.post("/v1/aegis/v3/keys") { request -> registerKeys(request) }

        router.get("/v1/aegis/v3/qa-peer") { request ->
            if (request.account.phone !in QA_PHONES) fail(404, "no_qa_peer")
            val preferred = request.query["preferredDevice"]?.toInt()
            val peer = QA_PHONES.filter { it != request.account.phone }
                .mapNotNull(backend.accounts::byPhone)
                .flatMap { state.devicesOf(it.userId) }
                .firstOrNull { it.active && (preferred == null || it.deviceId == preferred) }
                ?: fail(404, "no_qa_peer")
            JSONObject().put("protocolVersion", 3).put("qaPair", true)
                .put("peerUserId", peer.userId).put("peerDeviceId", peer.deviceId).put("identityKey", peer.identityKey)
        }

        router.get("/v1/aegis/v3/bundles") { request ->
            val userId = request.query["userId"] ?: fail(400, "user_required")
            val deviceId = request.query["deviceId"]?.toIntOrNull() ?: fail(400, "device_required")
            val peer = backend.accounts.byUserId(userId) ?: fail(404, "unknown_recipient")
            val qaPair = request.account.phone in QA_PHONES && peer.phone in QA_PHONES && peer.userId != request.account.userId
            if (request.query["qaPair"] == "true" && !qaPair) fail(403, "not_a_qa_pair")
            val device = state.device(userId, deviceId)?.takeIf { it.active } ?: fail(404, "unknown_device")
            val oneTime = state.claimOneTime(device) ?: fail(409, "v3_prekeys_exhausted")
            JSONObject().put("protocolVersion", 3).put("userId", userId).put("qaPair", qaPair)
                .put("devices", JSONArray().put(bundle(device).put("oneTimePqPreKey", oneTime.json())))
        }

        router.post("/v1/aegis/v3/discover") { request ->
            val phones = request.body.getJSONArray("phones")
            if (phones.length() !in 1..100) fail(400, "invalid_phones")
            val recipients = JSONArray()
            for (index in 0 until phones.length()) {
                val account = backend.accounts.byPhone(phones.getString(index)) ?: continue
                val devices = JSONArray()
                state.activeDevices(account.userId).forEach { (id, key) ->
                    devices.put(JSONObject().put("deviceId", id).put("identityKey", key))
                }
                if (devices.length() > 0) {
                    recipients.put(JSONObject().put("phone", account.phone).put("userId", account.userId).put("devices", devices))
                }
            }
            JSONObject().put("protocolVersion", 3).put("recipients", recipients)
        }

        router.post("/v1/aegis/v3/handshakes") { request ->
            val sender = activeCaller(request)
            val relayId = request.body.getString("id").takeIf(uuid::matches) ?: fail(400, "invalid_id")
            val (to, toDevice) = recipient(request.body.getString("to"), request.body.getInt("toDevice"))
            val body = canonical(request.body.getString("body"), 8192)
            // A resent packet keeps its relay id and is queued once.
            val dedupe = "${sender.userId}:${sender.deviceId}:$relayId"
            val qid = state.enqueue(true, to, toDevice, dedupe) { qid ->
                AegisState.Queued(qid, 7, sender.userId, sender.deviceId, body, dedupe, sender.identityKey)
            }
            JSONObject().put("ok", true).put("qid", qid)
        }
        router.get("/v1/aegis/v3/handshakes") { request ->
            mailbox(state.pending(true, request.account.userId, request.caller.deviceId, 100))
        }
        router.post("/v1/aegis/v3/handshakes/ack") { request ->
            val removed = state.acknowledge(true, request.account.userId, request.caller.deviceId, request.body.getString("qid"))
            if (!removed) fail(404, "unknown_qid")
            JSONObject().put("ok", true)
        }

        router.post("/v1/aegis/v3/messages") { request ->
            val sender = activeCaller(request)
            val clientId = request.body.getString("clientId").takeIf(uuid::matches) ?: fail(400, "invalid_client_id")
            val (to, toDevice) = recipient(request.body.getString("to"), request.body.getInt("toDevice"))
            val qid = frame(sender, to, toDevice, canonical(request.body.getString("body"), 65536), clientId)
            JSONObject().put("ok", true).put("qid", qid)
        }
        router.post("/v1/aegis/v3/messages/batch") { request ->
            val sender = activeCaller(request)
            val batchId = request.body.getString("batchId").takeIf(uuid::matches) ?: fail(400, "invalid_batch_id")
            val to = request.body.getString("to")
            val frames = request.body.getJSONObject("frames")
            if (frames.length() !in 1..127) fail(400, "invalid_frames")
            // Every frame is checked before any is queued, so a batch is relayed whole or not at all.
            val checked = frames.keys().asSequence().map { device ->
                recipient(to, device.toInt()).second to canonical(frames.getString(device), 65536)
            }.toList()
            val queued = JSONObject()
            checked.forEach { (device, body) -> queued.put(device.toString(), frame(sender, to, device, body, batchId)) }
            JSONObject().put("ok", true).put("accepted", checked.size).put("qids", queued)
        }
        router.get("/v1/aegis/v3/inbox") { request ->
            mailbox(state.pending(false, request.account.userId, request.caller.deviceId, 200))
        }
        router.post("/v1/aegis/v3/inbox/ack") { request ->
            val removed = state.acknowledge(false, request.account.userId, request.caller.deviceId, request.body.getString("qid"))
            if (!removed) fail(404, "unknown_qid")
            JSONObject().put("ok", true)
        }

        router.post("/v1/aegis/v3/approval/challenge") { request ->
            val approver = activeCaller(request)
            val candidateId = request.body.getInt("candidateDeviceId")
            val candidate = state.device(approver.userId, candidateId) ?: fail(404, "unknown_candidate")
            if (candidate.active) fail(409, "already_active")
            val challengeId = UUID.randomUUID().toString()
            val payload = listOf(
                "voxera/aegis/v3/device-approval/v1", approver.userId, approver.deviceId.toString(), candidateId.toString(),
                challengeId, approver.identityKey, candidate.identityKey, nonce(),
            ).joinToString("|").toByteArray()
            state.addChallenge(AegisState.Challenge(challengeId, approver.userId, approver.deviceId, candidateId, payload, now() + 300_000))
            JSONObject().put("protocolVersion", 3).put("challengeId", challengeId).put("expiresInSeconds", 300)
                .put("payload", Base64.getEncoder().encodeToString(payload))
        }
        router.post("/v1/aegis/v3/approval") { request ->
            val approver = activeCaller(request)
            val candidateId = request.body.getInt("candidateDeviceId")
            val challenge = state.takeChallenge(request.body.getString("challengeId"))
                ?.takeIf { it.userId == approver.userId && it.deviceId == approver.deviceId && it.candidate == candidateId && it.expiresAtMs > now() }
                ?: fail(403, "invalid_challenge")
            if (!verify(approver.identityKey, challenge.payload, request.body.getString("signature"))) fail(403, "invalid_signature")
            val candidate = state.device(approver.userId, candidateId) ?: fail(404, "unknown_candidate")
            candidate.active = true
            JSONObject().put("ok", true).put("protocolVersion", 3).put("deviceId", candidateId)
        }

        router.post("/v1/aegis/v3/migration/challenge", auth = false) { request ->
            val (account, device) = migrating(request)
            val challengeId = UUID.randomUUID().toString()
            val payload = listOf(
                "voxera/aegis/v3/native-migration/v1", account.userId, device.deviceId.toString(), challengeId, device.identityKey, nonce(),
            ).joinToString("|").toByteArray()
            state.addChallenge(AegisState.Challenge(challengeId, account.userId, device.deviceId, 0, payload, now() + 300_000))
            JSONObject().put("protocolVersion", 3).put("userId", account.userId).put("deviceId", device.deviceId)
                .put("challengeId", challengeId).put("expiresInSeconds", 300).put("payload", Base64.getEncoder().encodeToString(payload))
        }
        router.post("/v1/aegis/v3/migration/finish", auth = false) { request ->
            val (account, device) = migrating(request)
            val challenge = state.takeChallenge(request.body.getString("challengeId"))
                ?.takeIf { it.userId == account.userId && it.deviceId == device.deviceId && it.candidate == 0 && it.expiresAtMs > now() }
                ?: fail(403, "invalid_challenge")
            if (!verify(device.identityKey, challenge.payload, request.body.getString("signature"))) fail(403, "invalid_signature")
            // The proven device's installation is signed in again, with fresh tokens.
            val installation = account.devices.entries.firstOrNull { it.value.deviceId == device.deviceId }?.key
                ?: fail(404, "unknown_device")
            backend.accounts.signIn(account.phone, installation)
        }
    }

    private fun registerKeys(request: Request): JSONObject {
        val body = request.body
        val userId = request.account.userId
        val deviceId = request.caller.deviceId
        if (body.optInt("protocolVersion") != 3) fail(400, "protocol_version")
        val registrationId = body.getInt("registrationId")
        if (registrationId !in 1..16380) fail(400, "invalid_registration_id")
        val identityKey = body.getString("identityKey")
        canonical(identityKey, 32, exact = true)
        fun signed(json: JSONObject, kind: String, size: Int): AegisState.Prekey {
            val prekey = AegisState.Prekey(json.getInt("id"), json.getString("publicKey"), json.getString("signature"))
            if (prekey.id !in 1..0xFFFFFF) fail(400, "invalid_prekey_id")
            val public = Base64.getDecoder().decode(canonical(prekey.publicKey, size, exact = true))
            val payload = "voxera/aegis/v3/prekey/v1\u0000$userId\u0000$deviceId\u0000$kind\u0000${prekey.id}\u0000".toByteArray() + public
            if (!verify(identityKey, payload, prekey.signature)) fail(400, "invalid_prekey_signature")
            return prekey
        }
        val classical = signed(body.getJSONObject("classicalSignedPreKey"), "classical", 32)
        val pqSigned = signed(body.getJSONObject("pqSignedPreKey"), "pq-signed", 1184)
        val batch = body.getJSONArray("oneTimePqPreKeys")
        if (batch.length() !in 1..100) fail(400, "invalid_prekey_batch")
        val oneTime = (0 until batch.length()).map { signed(batch.getJSONObject(it), "pq-onetime", 1184) }
        if (oneTime.map { it.id }.toSet().size != oneTime.size) fail(400, "duplicate_prekey_id")
        val device = synchronized(state) {
            val existing = state.device(userId, deviceId)
            // A device keeps its identity; a new identity needs a new device.
            if (existing != null && existing.identityKey != identityKey) fail(409, "v3_identity_changed")
            val device = existing ?: AegisState.DeviceKeys(userId, deviceId, identityKey, registrationId, classical, pqSigned).also {
                // An account's first device is active at once; later ones wait for an approval.
                it.active = state.devicesOf(userId).isEmpty()
                state.put(it)
            }
            device.registrationId = registrationId
            device.classical = classical
            device.pqSigned = pqSigned
            device.oneTime.clear()
            device.oneTime.addAll(oneTime.filter { it.id !in device.consumed })
            device
        }
        val consumed = JSONArray()
        oneTime.filter { it.id in device.consumed }.forEach { consumed.put(it.id) }
        return JSONObject().put("ok", true).put("protocolVersion", 3)
            .put("linkStatus", if (device.active) "active" else "pending_approval")
            .put("availablePrekeys", device.oneTime.size)
            .put("consumedPreKeyIds", consumed)
    }

    private fun bundle(device: AegisState.DeviceKeys): JSONObject = JSONObject()
        .put("protocolVersion", 3)
        .put("deviceId", device.deviceId)
        .put("registrationId", device.registrationId)
        .put("identityKey", device.identityKey)
        .put("classicalSignedPreKey", device.classical.json())
        .put("pqSignedPreKey", device.pqSigned.json())

    private fun mailbox(entries: List<AegisState.Queued>): JSONObject =
        JSONObject().put("protocolVersion", 3).put("messages", JSONArray().also { array -> entries.forEach { array.put(it.json()) } })

    /** The calling device's registered keys; only an active device may relay or approve. */
    private fun activeCaller(request: Request): AegisState.DeviceKeys =
        state.device(request.account.userId, request.caller.deviceId)?.takeIf { it.active } ?: fail(403, "v3_device_not_active")

    private fun recipient(userId: String, deviceId: Int): Pair<String, Int> {
        state.device(userId, deviceId)?.takeIf { it.active } ?: fail(404, "unknown_recipient_device")
        return userId to deviceId
    }

    /** Queues an encrypted frame once per sender and client or batch id. */
    private fun frame(sender: AegisState.DeviceKeys, to: String, toDevice: Int, body: String, id: String): String {
        val dedupe = "${sender.userId}:${sender.deviceId}:$id"
        return state.enqueue(false, to, toDevice, dedupe) { qid -> AegisState.Queued(qid, 6, sender.userId, sender.deviceId, body, dedupe) }
    }

    private fun migrating(request: Request): Pair<Accounts.Account, AegisState.DeviceKeys> {
        val phone = phoneOf(request.body.getString("idToken")) ?: fail(401, "invalid_id_token")
        val account = backend.accounts.byPhone(phone) ?: fail(404, "unknown_account")
        val device = state.device(account.userId, request.body.getInt("deviceId")) ?: fail(404, "unknown_device")
        return account to device
    }

    /** The phone number in an ID token of the sign-in stand-in: "fbstub." + base64url(JSON). */
    private fun phoneOf(idToken: String): String? = runCatching {
        // Unlike a Firebase ID token, which is a signed JWT that a server verifies, the token here
        // carries no signature: it is only checked for its prefix, decoded as base64url JSON, and
        // its phone field is matched against a pattern.
        require(idToken.startsWith("fbstub."))
        val json = JSONObject(String(Base64.getUrlDecoder().decode(idToken.removePrefix("fbstub.")), Charsets.UTF_8))
        json.getString("phone").takeIf { it.matches(Regex("^\\+[0-9]{8,15}$")) }
    }.getOrNull()

    /** Canonical padded Base64 of 1..max bytes (or exactly max bytes); anything else is a 400. */
    private fun canonical(text: String, max: Int, exact: Boolean = false): String {
        val bytes = runCatching { Base64.getDecoder().decode(text) }.getOrNull() ?: fail(400, "invalid_base64")
        if (Base64.getEncoder().encodeToString(bytes) != text || bytes.isEmpty() || bytes.size > max || (exact && bytes.size != max)) {
            fail(400, "invalid_base64")
        }
        return text
    }

    private fun verify(identityKey: String, payload: ByteArray, signature: String): Boolean = runCatching {
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(identityKey), 0))
        signer.update(payload, 0, payload.size)
        signer.verifySignature(Base64.getDecoder().decode(signature))
    }.getOrDefault(false)

    private fun nonce(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun now() = System.currentTimeMillis()

    private companion object {
        /** The QA numbers (NativeAuthScreen's list): any two of them form a QA pair. */
        val QA_PHONES = setOf("+16505550101", "+16505550202", "+16505550303")
    }
}
