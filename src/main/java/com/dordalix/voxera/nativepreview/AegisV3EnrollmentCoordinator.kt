/*
 * Registers this device's V3 key bundle with the server and reports whether the device link became
 * active. enroll validates the session, loads or creates the local identity state, and tops up
 * one-time prekeys using the claimed and reserved ids from the handshake store. registrationBody
 * and signedJson turn that state into the signed payload. One server reply can trigger a single
 * second registration with a larger claimed set. Storage failures return Rejected before any
 * network call, later failures return Unavailable, and the state's temporary secrets are cleared
 * once the network phase ends.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class AegisV3EnrollmentCoordinator(context: Context) {

    private val app = context.applicationContext
    private val store = AegisV3IdentityStore(context)
    private val legacy = NativeLegacyV3MigrationImporter(context)

    /**
     * canReadMailbox is true only for "active"; enroll rejects every other status, so each Outcome
     * it returns has it true.
     */
    data class Outcome(
        val linkStatus: String,
        val deviceId: Int,
        val identitySha256: String,
    ) { val canReadMailbox get() = linkStatus == "active" }

    /** Registers this device's V3 public key bundle, re-registering once when the server reports consumed or low one-time prekeys. */
    fun enroll(session: VoxeraApiGateway.Session, apiOrigin: String): NativeOperation<Outcome> {
        // Checked before any storage access: device id 1..127, a 36-character user id of hex
        // digits and hyphens, and an https origin.
        if (session.deviceId !in 1..127 || !session.userId.matches(Regex("^[0-9a-fA-F-]{36}$")) || !apiOrigin.startsWith("https://")) {
            return NativeOperation.Rejected("V3: sesión o servidor inválido.")
        }
        val (usage, created) = try {
            val usage = AegisV3HandshakeStore.shared(app).oneTimeKeyUsage(session.userId, session.deviceId)
            val current = if (app.packageName == "com.dordalix.voxera") { // legacy V3 storage is only migrated for this package
                // When nothing was imported but legacy storage exists, only loadExisting is
                // called; loadOrCreate is used in the other cases.
                if (!legacy.importIfStaged(session.userId, session.deviceId, store) && legacy.legacyStorageExists()) store.loadExisting(session.userId, session.deviceId)
                else store.loadOrCreate(session.userId, session.deviceId)
            } else store.loadOrCreate(session.userId, session.deviceId)
            // Capacity is based on the one-time ids the handshake store knows as claimed or
            // reserved before registration. Any exception here returns Rejected with the "identity
            // not rotated" message.
            usage to store.ensureOneTimeCapacity(current, usage.claimed, usage.reserved)
        } catch (_: Exception) {
            return NativeOperation.Rejected("V3: almacenamiento criptográfico no disponible o inconsistente. No se rotó la identidad.")
        }

        // This is a var so a retry can replace the state, and the finally block then clears the
        // most recent one.
        var state = created
        return try {
            val gateway = VoxeraApiGateway(apiOrigin)
            val claimedBeforeRegistration = usage.claimed
            val first = gateway.registerV3Keys(session.accessToken, registrationBody(session, claimedBeforeRegistration, state))
            // Each id the server lists as consumed must lie in 1 until 2^24. An out-of-range id
            // throws and ends in Unavailable. A missing array or a non-success reply gives an
            // empty set.
            val consumed = ((first as? NativeOperation.Success)?.value)?.let { response ->
                response.optJSONArray("consumedPreKeyIds")?.let { array ->
                    IntArray(array.length()) { array.getInt(it) }.also { ids -> require(ids.all { it in 1..<(1 shl 24) }) }.toSet()
                }.orEmpty()
            } ?: emptySet()
            // Retries when fewer than 8 prekeys remain, or when the server consumed an id not
            // claimed locally. An absent count defaults to 16, so it never triggers a retry.
            // Example: claimed {5} and consumed {5,7} retries with {5,7}.
            val needsRetry = first is NativeOperation.Success &&
                ((first.value.optInt("availablePrekeys", 16) < 8) ||
                    !claimedBeforeRegistration.containsAll(consumed))
            val finalClaimed = if (needsRetry) claimedBeforeRegistration + consumed else claimedBeforeRegistration
            val network = if (needsRetry) {
                // Only reserved ids that are now claimed are passed on. The refreshed state is
                // built before the second request.
                state = store.ensureOneTimeCapacity(state, finalClaimed, usage.reserved.intersect(finalClaimed))
                gateway.registerV3Keys(session.accessToken, registrationBody(session, finalClaimed, state))
            } else first
            when (network) {
                is NativeOperation.Success -> {
                    val body = network.value
                    // optBoolean and optInt default to false and 0, so a body missing either field
                    // is rejected.
                    if (!body.optBoolean("ok") || body.optInt("protocolVersion") != 3) {
                        NativeOperation.Rejected("V3: el servidor no confirmó el registro.")
                    } else {
                        val linkStatus = body.optString("linkStatus")
                        if (linkStatus != "active") NativeOperation.Rejected("V3: el servidor no activó automáticamente este dispositivo.")
                        else NativeOperation.Success(Outcome(linkStatus, session.deviceId, AegisV3IdentityFingerprint.sha256(state.identityPublic)))
                    }
                }
                is NativeOperation.Rejected -> NativeOperation.Rejected(network.reason)
                is NativeOperation.Unavailable -> NativeOperation.Unavailable(network.reason)
            }
        } catch (_: Exception) {
            // Any exception after the storage phase becomes Unavailable, including a failed
            // require in the payload builders.
            NativeOperation.Unavailable("V3: registro no confirmado. Las claves privadas permanecen protegidas; reintentar sin rotarlas.")
        } finally {
            state.clearTemporarySecrets()
        }
    }

    /**
     * Signs the purpose, key id and public key, bound to the user id and device id, with the
     * identity seed. The JSON carries the id plus the public key and signature returned by the
     * signer.
     */
    private fun signedJson(session: VoxeraApiGateway.Session, state: AegisV3IdentityStore.State, purpose: String, id: Int, public: ByteArray): JSONObject {
        val signature = AegisV3Crypto.signed(state.identitySeed, session.userId, session.deviceId, purpose, id, public)
        return JSONObject()
            .put("id", id)
            .put("publicKey", AegisV3Crypto.encode(signature.public))
            .put("signature", AegisV3Crypto.encode(signature.signature))
    }

    private fun registrationBody(session: VoxeraApiGateway.Session, claimed: Set<Int>, state: AegisV3IdentityStore.State) = JSONObject()
        .put("protocolVersion", 3)
        .put("registrationId", state.registrationId)
        .put("platform", "android")
        .put("identityKey", AegisV3Crypto.encode(state.identityPublic))
        .put("classicalSignedPreKey", signedJson(session, state, "classical", state.classicalKeyId, state.classicalPublic))
        .put("pqSignedPreKey", signedJson(session, state, "pq-signed", state.pqSigned.id, state.pqSigned.public))
        .put("oneTimePqPreKeys", JSONArray().also { a ->
            state.oneTime.filter { it.id !in claimed }.forEach { key ->
                a.put(signedJson(session, state, "pq-onetime", key.id, key.public))
            }
            // Between 1 and 100 unclaimed one-time keys must remain. For example, 10 keys with 3
            // claimed sends 7; a count of zero or above 100 throws.
            require(a.length() in 1..100) { "v3_prekey_batch_invalid" }
        })
}
