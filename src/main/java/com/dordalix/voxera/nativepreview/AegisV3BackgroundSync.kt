/*
 * Runs one background V3 synchronization pass for the restored local session against a fixed
 * origin. It fetches pending handshakes, validates and deduplicates their senders with
 * verifiedPendingV3Senders, and processes each sender through a handshake coordinator. It then
 * receives epoch messages from each confirmed peer and resumes any pending group send. Per-peer
 * flushing runs only when no group send is left pending. Success and Unavailable outcomes feed a
 * NativeV3BackgroundRetryPolicy, whose result is returned; the first Rejected outcome ends the
 * pass.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import org.json.JSONObject

object AegisV3BackgroundSync {
    fun run(context: Context): NativeOperation<Int> = try {
        val appContext = context.applicationContext
        // Without a restorable session nothing is contacted and the pass is Rejected.
        val session = NativeSessionStore(appContext)
            .restore("https://nexus-edge.example")
            ?: return NativeOperation.Rejected("V3: sesión local no disponible.")
        val gateway = VoxeraApiGateway("https://nexus-edge.example")
        val retry = NativeV3BackgroundRetryPolicy()
        // A Rejected fetch ends the pass. An Unavailable fetch marks a retry and continues with no
        // senders, so stored peers are still served.
        val pending = when (val result = gateway.v3PendingHandshakes(session.accessToken)) {
            is NativeOperation.Success -> verifiedPendingV3Senders(
                result.value,
                session.userId,
                session.deviceId
            )
            is NativeOperation.Rejected -> return result
            is NativeOperation.Unavailable -> {
                retry.retryNeeded()
                emptyList()
            }
        }
        // Senders are handled in order, and a Rejected result skips all remaining work; successes
        // report their processed count.
        for (sender in pending) {
            when (
                val result =
                    AegisV3StagingHandshakeCoordinator(
                        appContext,
                        sender.deviceId,
                        sender.userId,
                        sender.identityKey
                    ).process(session)
            ) {
                is NativeOperation.Success -> retry.confirmed(result.value.processed)
                is NativeOperation.Rejected -> return result
                is NativeOperation.Unavailable -> retry.retryNeeded()
            }
        }
        val store = AegisV3HandshakeStore.shared(appContext)
        // Read after handshake processing, so peers confirmed in this pass are included; the same
        // list is reused for flushing below.
        val peers = store.confirmedPeers(session.userId, session.deviceId)
        for (peer in peers) {
            when (
                val result =
                    AegisV3EpochMessageCoordinator(
                        appContext,
                        peer.deviceId,
                        peer.userId,
                        peer.identityKey
                    ).receive(session)
            ) {
                is NativeOperation.Success -> retry.confirmed(result.value.size)
                is NativeOperation.Rejected -> return result
                is NativeOperation.Unavailable -> retry.retryNeeded()
            }
        }
        // The pending state is checked again after resuming because the resume may leave the group
        // send pending.
        if (store.pendingGroupSend(session.userId, session.deviceId) != null) {
            when (
                val result =
                    NativeV3GroupDispatcher(appContext).resume(session)
            ) {
                is NativeOperation.Success -> retry.confirmed(result.value.confirmed)
                is NativeOperation.Unavailable -> retry.retryNeeded()
                is NativeOperation.Rejected -> return result
            }
        }
        // While a group send is still pending, per-peer flushing is skipped and only a retry is
        // requested.
        if (store.pendingGroupSend(session.userId, session.deviceId) != null) {
            retry.retryNeeded()
        } else for (peer in peers) {
            when (
                val result =
                    AegisV3EpochMessageCoordinator(
                        appContext,
                        peer.deviceId,
                        peer.userId,
                        peer.identityKey
                    ).flushRecipient(session, peer.userId)
            ) {
                is NativeOperation.Success -> retry.confirmed(result.value)
                is NativeOperation.Rejected -> return result
                is NativeOperation.Unavailable -> retry.retryNeeded()
            }
        }
        retry.result()
    } catch (failure: IllegalStateException) {
        // Only the auth-refresh marker counts as temporary. Other IllegalStateExceptions, and all
        // other exceptions including failed requires in sender validation, stop the pass as
        // Rejected.
        if (failure.message == "native_auth_refresh_unavailable") {
            NativeOperation.Unavailable(
                "V3: actualización de sesión temporalmente no disponible."
            )
        } else {
            NativeOperation.Rejected(
                "V3: sincronización protegida detenida: " +
                    (failure.message?.take(100) ?: "estado inválido")
            )
        }
    } catch (_: Exception) {
        NativeOperation.Rejected("V3: sincronización detenida para proteger el estado cifrado.")
    }
}

/**
 * Turns a pending-handshakes response into distinct senders. Any malformed entry throws through
 * require, so the whole batch is refused rather than partly used.
 */
fun verifiedPendingV3Senders(
    data: JSONObject,
    userId: String,
    deviceId: Int
): List<PendingV3Sender> {
    require(data.optInt("protocolVersion") == 3)
    val messages = data.getJSONArray("messages")
    // At most 100 messages are accepted per response.
    require(messages.length() <= 100)
    val unique = linkedMapOf<String, PendingV3Sender>()
    for (index in 0 until messages.length()) {
        val item = messages.getJSONObject(index)
        // Every entry must be of type 7; a single entry of another type rejects the batch.
        require(item.getInt("type") == 7)
        val sender = item.getString("from")
        val senderDevice = item.getInt("fromDevice")
        val identity = item.getString("identityKey")
        require(
            sender.matches(Regex("^[0-9a-fA-F-]{36}$")) &&
                senderDevice in 1..127
        )
        // Only validates the key encoding; the decoded bytes are wiped right away.
        AegisV3Crypto.decodeCanonical(identity, 32).fill(0)
        // Messages from this very device are skipped, but only after they pass validation.
        if (sender == userId && senderDevice == deviceId) continue
        // Entries for the same user and device collapse into one, in first-seen order. For
        // example, two messages from device 3 of one user with the same key yield one sender,
        // while different keys make the call throw.
        val key = "$sender:$senderDevice"
        val previous = unique[key]
        if (previous != null && previous.identityKey != identity) {
            throw IllegalArgumentException("v3_conflicting_sender_identity")
        }
        unique[key] = PendingV3Sender(sender, senderDevice, identity)
    }
    return unique.values.toList()
}
