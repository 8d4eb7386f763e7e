package com.dordalix.voxera.nativepreview

import android.content.Context
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sealed per-account, per-device store for this device's v3 identity: the Ed25519 identity seed,
 * the X25519 signed prekey, the signed ML-KEM-768 prekey and the pool of one-time ML-KEM prekeys.
 * Keys are made by AegisV3Crypto; the file is a NativeSealedJsonFile (AES-GCM under an
 * AndroidKeyStore key, in no-backup storage, like AegisV3HandshakeStore).
 */
class AegisV3IdentityStore(context: Context) {
    private val file = NativeSealedJsonFile(
        context,
        "voxera.native.aegis.v3.identity.v1",
        "voxera_v3_identity",
        aadTag = "voxera/aegis/v3/identity-state/v1",
        maxBytes = 4 * 1024 * 1024,
        corrupt = "v3_identity_state_corrupt",
    )
    private val random = SecureRandom()

    /** One ML-KEM-768 prekey: the 2400-byte expanded secret and the 1184-byte public key. */
    class PqRecord(val id: Int, val secret: ByteArray, val public: ByteArray)

    class State(
        val userId: String,
        val deviceId: Int,
        val registrationId: Int,
        val identitySeed: ByteArray,
        val identityPublic: ByteArray,
        val classicalSecret: ByteArray,
        val classicalPublic: ByteArray,
        val pqSigned: PqRecord,
        val oneTime: List<PqRecord>,
        val classicalKeyId: Int,
    ) {
        /** Zeroes the secret copies this object holds; the sealed file keeps them. */
        fun clearTemporarySecrets() {
            identitySeed.fill(0)
            classicalSecret.fill(0)
            pqSigned.secret.fill(0)
            oneTime.forEach { it.secret.fill(0) }
        }
    }

    private fun read(user: String, device: Int): State {
        val json = file.load(user, device)
        require(json.getInt("version") == 1 && json.getString("user") == user && json.getInt("device") == device)
        fun bytes(name: String, size: Int) = AegisV3Crypto.decodeCanonical(json.getString(name), size)
        fun record(item: JSONObject) = PqRecord(
            item.getInt("id"),
            AegisV3Crypto.decodeCanonical(item.getString("secret"), AegisV3Crypto.PQ_PRIVATE_SIZE),
            AegisV3Crypto.decodeCanonical(item.getString("public"), AegisV3Crypto.PQ_PUBLIC_SIZE),
        )
        val pool = json.getJSONArray("oneTime")
        return State(
            user,
            device,
            json.getInt("registrationId"),
            bytes("identitySeed", 32),
            bytes("identityPublic", 32),
            bytes("classicalSecret", 32),
            bytes("classicalPublic", 32),
            record(json.getJSONObject("pqSigned")),
            (0 until pool.length()).map { record(pool.getJSONObject(it)) },
            json.getInt("classicalKeyId"),
        )
    }

    private fun write(state: State) {
        fun record(r: PqRecord) = JSONObject()
            .put("id", r.id)
            .put("secret", AegisV3Crypto.encode(r.secret))
            .put("public", AegisV3Crypto.encode(r.public))
        val document = JSONObject()
            .put("version", 1)
            .put("user", state.userId)
            .put("device", state.deviceId)
            .put("registrationId", state.registrationId)
            .put("identitySeed", AegisV3Crypto.encode(state.identitySeed))
            .put("identityPublic", AegisV3Crypto.encode(state.identityPublic))
            .put("classicalSecret", AegisV3Crypto.encode(state.classicalSecret))
            .put("classicalPublic", AegisV3Crypto.encode(state.classicalPublic))
            .put("classicalKeyId", state.classicalKeyId)
            .put("pqSigned", record(state.pqSigned))
            .put("oneTime", JSONArray().also { array -> state.oneTime.forEach { array.put(record(it)) } })
        file.save(state.userId, state.deviceId, document)
    }

    /** Every public key must be the one its secret derives, and ids must be valid and distinct. */
    private fun validate(state: State) {
        require(
            Regex("^[0-9a-fA-F-]{36}$").matches(state.userId) &&
                state.deviceId in 1..127 &&
                state.registrationId in 1..16380 &&
                state.classicalKeyId in 1..0xFFFFFF &&
                state.pqSigned.id in 1..0xFFFFFF &&
                state.oneTime.size in 1..MAX_ONE_TIME &&
                state.oneTime.map { it.id }.toSet().size == state.oneTime.size &&
                state.oneTime.all { it.id in 1..0xFFFFFF },
        ) { "v3_identity_state_invalid" }
        require(
            AegisV3Crypto.equal(AegisV3Crypto.deriveIdentityPublic(state.identitySeed), state.identityPublic) &&
                AegisV3Crypto.equal(AegisV3Crypto.deriveClassicalPublic(state.classicalSecret), state.classicalPublic) &&
                (state.oneTime + state.pqSigned).all { AegisV3Crypto.equal(AegisV3Crypto.derivePqPublic(it.secret), it.public) },
        ) { "v3_identity_state_inconsistent" }
    }

    private fun newId(taken: Set<Int>): Int {
        while (true) {
            val id = 1 + random.nextInt(0xFFFFFF)
            if (id !in taken) return id
        }
    }

    private fun newPq(id: Int): PqRecord = AegisV3Crypto.newPqPrekey().let { PqRecord(id, it.secret, it.public) }

    /** The stored identity; throws when there is none or it is not consistent. */
    fun loadExisting(userId: String, deviceId: Int): State = synchronized(LOCK) {
        require(file.exists(userId, deviceId)) { "v3_identity_missing" }
        read(userId, deviceId).also(::validate)
    }

    /** The stored identity, or a new one made and sealed now. */
    fun loadOrCreate(userId: String, deviceId: Int): State = synchronized(LOCK) {
        if (file.exists(userId, deviceId)) return@synchronized read(userId, deviceId).also(::validate)
        val identity = AegisV3Crypto.newIdentity()
        val classical = AegisV3Crypto.newClassicalPrekey()
        val ids = mutableSetOf<Int>()
        val pqSigned = newPq(newId(ids).also(ids::add))
        val pool = List(ONE_TIME_TARGET) { newPq(newId(ids).also(ids::add)) }
        val state = State(
            userId,
            deviceId,
            1 + random.nextInt(16380),
            identity.secret,
            identity.public,
            classical.secret,
            classical.public,
            pqSigned,
            pool,
            // The responder accepts hellos only for classical prekey id 1 (AegisV3StagingHandshakeCoordinator).
            1,
        )
        validate(state)
        write(state)
        state
    }

    /**
     * Tops the one-time pool up to ONE_TIME_TARGET unclaimed keys with fresh ids that were never
     * claimed. Claimed keys stay (a peer may still send a handshake that uses one) until the pool
     * would exceed its cap; then claimed keys that no pending session reserves go first.
     */
    fun ensureOneTimeCapacity(state: State, claimed: Set<Int>, reserved: Set<Int>): State = synchronized(LOCK) {
        val unclaimed = state.oneTime.count { it.id !in claimed }
        if (unclaimed >= ONE_TIME_TARGET && state.oneTime.size <= MAX_ONE_TIME) return@synchronized state
        val taken = (claimed + state.oneTime.map { it.id } + state.pqSigned.id).toMutableSet()
        val added = List((ONE_TIME_TARGET - unclaimed).coerceAtLeast(0)) { newPq(newId(taken).also(taken::add)) }
        val pool = (state.oneTime + added).toMutableList()
        val droppable = pool.filter { it.id in claimed && it.id !in reserved }.toMutableList()
        while (pool.size > MAX_ONE_TIME && droppable.isNotEmpty()) pool.remove(droppable.removeAt(0))
        require(pool.size <= MAX_ONE_TIME) { "v3_prekey_pool_full" }
        val next = State(
            state.userId,
            state.deviceId,
            state.registrationId,
            state.identitySeed,
            state.identityPublic,
            state.classicalSecret,
            state.classicalPublic,
            state.pqSigned,
            pool,
            state.classicalKeyId,
        )
        validate(next)
        write(next)
        next
    }

    /**
     * Stores an identity carried over from the previous app. An identity already stored for this
     * account and device is kept when it is the same one, and refused when it differs.
     */
    fun importValidatedLegacyState(state: State) = synchronized(LOCK) {
        validate(state)
        if (file.exists(state.userId, state.deviceId)) {
            val current = read(state.userId, state.deviceId)
            try {
                require(AegisV3Crypto.equal(current.identityPublic, state.identityPublic)) { "v3_identity_already_present" }
            } finally {
                current.clearTemporarySecrets()
            }
            return@synchronized
        }
        write(state)
    }

    private companion object {
        val LOCK = Any()
        const val ONE_TIME_TARGET = 32
        const val MAX_ONE_TIME = 256
    }
}
