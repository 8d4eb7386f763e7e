package com.dordalix.voxera.nativepreview

import android.content.Context
import org.json.JSONObject

/**
 * Read messages moved out of the handshake store's inbox, sealed per account and device and kept
 * per queue id with the peer device they came from.
 */
class NativeReceivedArchive(context: Context) {
    private val file = NativeSealedJsonFile(context, "voxera.native.aegis.v3.received-archive.v1", "voxera_v3_received_archive")

    fun has(user: String, device: Int, queueId: String): Boolean = synchronized(LOCK) {
        file.load(user, device).has(queueId)
    }

    /** Keeps an inbox entry (plaintext, wireHash, receivedAtMs) under its queue id; an id already kept stays as it was. */
    fun archive(user: String, device: Int, queueId: String, entry: JSONObject, peerUser: String, peerDevice: Int) = synchronized(LOCK) {
        val document = file.load(user, device)
        if (document.has(queueId)) return@synchronized
        document.put(
            queueId,
            JSONObject()
                .put("plaintext", entry.getString("plaintext"))
                .put("wireHash", entry.optString("wireHash"))
                .put("receivedAtMs", entry.optLong("receivedAtMs", 0L))
                .put("peer", peerUser)
                .put("peerDevice", peerDevice),
        )
        file.save(user, device, document)
    }

    fun forPeer(user: String, device: Int, peerUser: String, peerDevice: Int): List<ArchivedIncoming> = synchronized(LOCK) {
        val document = file.load(user, device)
        document.keys().asSequence()
            .filter { document.getJSONObject(it).optString("peer") == peerUser && document.getJSONObject(it).optInt("peerDevice") == peerDevice }
            .map { queueId ->
                val item = document.getJSONObject(queueId)
                ArchivedIncoming(
                    queueId,
                    AegisV3Crypto.decodeCanonicalUnknown(item.getString("plaintext"), 1, 4096),
                    item.optLong("receivedAtMs", 0L),
                )
            }
            .toList()
    }

    private companion object {
        val LOCK = Any()
    }
}
