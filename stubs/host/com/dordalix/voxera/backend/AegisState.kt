/*
 * Part of the backend replacement: the Aegis V3 relay's in-memory state. It keeps the public key
 * bundles devices register, hands out one-time prekeys, and queues the handshake packets and
 * encrypted frames clients send until the recipient device acknowledges them. It only ever holds
 * public keys and ciphertext.
 */
package com.dordalix.voxera.backend

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class AegisState {
    /** A signed prekey as registered: id, Base64 public key and Base64 signature. */
    class Prekey(val id: Int, val publicKey: String, val signature: String) {
        fun json(): JSONObject = JSONObject().put("id", id).put("publicKey", publicKey).put("signature", signature)
    }

    /** One device's registered bundle. */
    class DeviceKeys(
        val userId: String,
        val deviceId: Int,
        val identityKey: String,
        @Volatile var registrationId: Int,
        @Volatile var classical: Prekey,
        @Volatile var pqSigned: Prekey,
    ) {
        /** Unclaimed one-time ML-KEM prekeys, oldest first. */
        val oneTime = ArrayDeque<Prekey>()
        /** One-time prekey ids already handed out in a bundle; never handed out again. */
        val consumed = mutableSetOf<Int>()
        @Volatile var active = false
    }

    /** A queued packet or frame for one recipient device. */
    class Queued(
        val qid: String,
        val type: Int,
        val from: String,
        val fromDevice: Int,
        val body: String,
        val dedupe: String,
        val identityKey: String? = null,
    ) {
        fun json(): JSONObject = JSONObject()
            .put("qid", qid).put("type", type).put("from", from).put("fromDevice", fromDevice).put("body", body)
            .also { json -> identityKey?.let { json.put("identityKey", it) } }
    }

    class Challenge(val id: String, val userId: String, val deviceId: Int, val candidate: Int, val payload: ByteArray, val expiresAtMs: Long)

    private val keys = HashMap<String, DeviceKeys>()
    private val handshakes = HashMap<String, MutableList<Queued>>()
    private val inbox = HashMap<String, MutableList<Queued>>()
    private val challenges = HashMap<String, Challenge>()
    private val nextQueueId = AtomicLong(1000)

    private fun slot(user: String, device: Int) = "$user:$device"

    @Synchronized fun device(userId: String, deviceId: Int): DeviceKeys? = keys[slot(userId, deviceId)]

    @Synchronized fun put(device: DeviceKeys) { keys[slot(device.userId, device.deviceId)] = device }

    @Synchronized fun devicesOf(userId: String): List<DeviceKeys> =
        keys.values.filter { it.userId == userId }.sortedBy { it.deviceId }

    /** The active devices of an account with their identity keys, for rosters such as the groups'. */
    @Synchronized fun activeDevices(userId: String): List<Pair<Int, String>> =
        devicesOf(userId).filter { it.active }.map { it.deviceId to it.identityKey }

    /** Takes the oldest unclaimed one-time prekey of the device, or null when none is left. */
    @Synchronized fun claimOneTime(device: DeviceKeys): Prekey? =
        device.oneTime.removeFirstOrNull()?.also { device.consumed += it.id }

    /** Queues a packet once per sender and dedupe key; returns its queue id. */
    @Synchronized fun enqueue(handshake: Boolean, toUser: String, toDevice: Int, dedupe: String, make: (String) -> Queued): String {
        val box = (if (handshake) handshakes else inbox).getOrPut(slot(toUser, toDevice)) { mutableListOf() }
        box.firstOrNull { it.dedupe == dedupe }?.let { return it.qid }
        return make(nextQueueId.incrementAndGet().toString()).also { box += it }.qid
    }

    @Synchronized fun pending(handshake: Boolean, user: String, device: Int, limit: Int): List<Queued> =
        (if (handshake) handshakes else inbox)[slot(user, device)].orEmpty().take(limit)

    /** Removes an acknowledged entry; false when the device has no such entry. */
    @Synchronized fun acknowledge(handshake: Boolean, user: String, device: Int, qid: String): Boolean =
        (if (handshake) handshakes else inbox)[slot(user, device)]?.removeIf { it.qid == qid } == true

    @Synchronized fun addChallenge(challenge: Challenge) { challenges[challenge.id] = challenge }

    /** A challenge is used at most once. */
    @Synchronized fun takeChallenge(id: String): Challenge? = challenges.remove(id)

    companion object {
        private val states = Collections.synchronizedMap(WeakHashMap<VoxeraBackend, AegisState>())

        /** The Aegis state of one backend replacement (other areas read device identities here). */
        fun of(backend: VoxeraBackend): AegisState = synchronized(states) { states.getOrPut(backend) { AegisState() } }
    }
}
