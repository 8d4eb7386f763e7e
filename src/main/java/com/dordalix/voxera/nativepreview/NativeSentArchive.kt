package com.dordalix.voxera.nativepreview

import android.content.Context
import org.json.JSONObject

/**
 * Sent-history entries the server accepted, moved out of the handshake store and sealed per
 * account and device, keyed by client id.
 */
class NativeSentArchive(context: Context) {
    private val file = NativeSealedJsonFile(context, "voxera.native.aegis.v3.sent-archive.v1", "voxera_v3_sent_archive")

    fun archiveAccepted(user: String, device: Int, clientId: String, record: JSONObject) = synchronized(LOCK) {
        require(record.optBoolean("serverAccepted")) { "v3_sent_archive_not_accepted" }
        val document = file.load(user, device)
        document.put(clientId, record)
        file.save(user, device, document)
    }

    /** Accepted entries sent to peerUser, as client id to record (recipient, plaintext, createdAtMs). */
    fun acceptedForPeer(user: String, device: Int, peerUser: String): List<Pair<String, JSONObject>> = synchronized(LOCK) {
        val document = file.load(user, device)
        document.keys().asSequence()
            .filter { document.getJSONObject(it).optString("recipient") == peerUser }
            .map { it to document.getJSONObject(it) }
            .toList()
    }

    private companion object {
        val LOCK = Any()
    }
}
