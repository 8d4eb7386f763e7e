/*
 * Resumes a reserved group send kept in the handshake store, delivering its wire one recipient at
 * a time once the server roster still matches the reserved revision and fingerprint. For each
 * remaining recipient, in user id order, every reserved device needs a confirmed handshake; then a
 * pending outbox batch is flushed or the reserved wire is sent, and the recipient counts as
 * delivered only after the store drops it. Work stops with Unavailable while a handshake or server
 * acknowledgement is pending, so resume must be called again later, and failed checks become
 * Rejected.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

/** Fans out an exact reserved v3 group wire to the authenticated membership roster. */
class NativeV3GroupDispatcher(context: Context) {
    private val app = context.applicationContext
    private val handshakeStore = AegisV3HandshakeStore.shared(app)
    private val api = VoxeraApiGateway("https://edge-gateway.example")

    fun resume(session: VoxeraApiGateway.Session): NativeOperation<V3GroupDeliveryProgress> = try {
        // No reservation means nothing to send: 0 remaining, 0 delivered.
        val reservation = handshakeStore.pendingGroupSend(session.userId, session.deviceId)
            ?: return NativeOperation.Success(V3GroupDeliveryProgress(0, 0))
        val rosterResponse = api.v3Groups(session.accessToken)
        val roster = when (rosterResponse) {
            is NativeOperation.Success -> rosterResponse.value
            is NativeOperation.Unavailable -> return rosterResponse
            is NativeOperation.Rejected -> return rosterResponse
        }
        // A failed require is caught below as IllegalArgumentException and returned as Rejected
        // carrying this message.
        require(v3GroupRosterUnchanged(roster, reservation.groupId, reservation.revision, reservation.rosterHash)) {
            "v3_group_membership_or_device_roster_changed_manual_review"
        }
        val group = v3GroupById(roster, reservation.groupId)
            ?: return NativeOperation.Rejected("v3_group_not_accessible")
        val membersArray = group.getJSONArray("members")
        // Maps each user id to its device ids and canonical identity keys; these fields were
        // already validated by the fingerprint check.
        val rosterMembers = mutableMapOf<String, Map<Int, String>>()
        for (index in 0 until membersArray.length()) {
            val member = membersArray.getJSONObject(index)
            val devices = member.getJSONArray("devices")
            rosterMembers[member.getString("userId")] = buildMap {
                for (deviceIndex in 0 until devices.length()) {
                    val device = devices.getJSONObject(deviceIndex)
                    put(device.getInt("deviceId"), canonicalV3GroupIdentity(device.getString("identityKey")))
                }
            }
        }
        var deliveredMembers = 0
        // Iterates a sorted snapshot but re-reads the store each time, since earlier sends change
        // it: break when the reservation is gone, skip recipients already cleared.
        for ((recipient, recipientDevices) in reservation.remaining.toSortedMap()) {
            val current = handshakeStore.pendingGroupSend(session.userId, session.deviceId)
                ?: break
            current.remaining[recipient] ?: continue
            val devices = rosterMembers[recipient]
                ?: return NativeOperation.Rejected("v3_group_member_missing")
            // Every reserved device must still be in the roster, or the reserved identity could
            // not be looked up.
            require(recipientDevices.all(devices::containsKey)) {
                "v3_group_recipient_device_roster_changed"
            }
            for (deviceId in recipientDevices) {
                val handshakeCoordinator = AegisV3StagingHandshakeCoordinator(
                    app,
                    deviceId,
                    recipient,
                    devices.getValue(deviceId),
                )
                val readiness = handshakeCoordinator.process(session)
                if (readiness !is NativeOperation.Success) {
                    return when (readiness) {
                        is NativeOperation.Unavailable -> readiness
                        is NativeOperation.Rejected -> readiness
                        else -> error("unreachable")
                    }
                }
                // A confirmed device is done; the first unconfirmed one ends this call with
                // handshake pending.
                if (handshakeCoordinator.sessionConfirmed(session, deviceId)) continue
                // Tie-break so only one side starts: local "a…:1" against recipient "b…:2"
                // compares lower, so the local side begins; otherwise it waits for the peer.
                val localLexicographicallyEarlier = "${session.userId}:${session.deviceId}" < "$recipient:$deviceId"
                if (localLexicographicallyEarlier) {
                    val begin = handshakeCoordinator.begin(session, deviceId)
                    if (begin !is NativeOperation.Success) {
                        return when (begin) {
                            is NativeOperation.Unavailable -> begin
                            is NativeOperation.Rejected -> begin
                            else -> error("unreachable")
                        }
                    }
                }
                return NativeOperation.Unavailable("v3_group_handshake_pending")
            }
            // Any outbox batch for another recipient blocks progress; a batch for this recipient
            // must cover exactly the reserved devices and is flushed rather than sending the wire
            // again.
            val pendingFanouts = handshakeStore.pendingFanouts(session.userId, session.deviceId)
            if (pendingFanouts.any { it.recipient != recipient }) {
                return NativeOperation.Unavailable("v3_other_outbox_batch_pending")
            }
            if (pendingFanouts.isNotEmpty()) {
                if (pendingFanouts.any { it.frames.keys != recipientDevices.toSet() }) {
                    return NativeOperation.Rejected("v3_pending_batch_devices_changed")
                }
            }
            val coordinator = AegisV3EpochMessageCoordinator(app)
            val result = if (pendingFanouts.isNotEmpty()) coordinator.flushRecipient(session, recipient)
            else coordinator.sendTextToRecipient(
                session,
                recipient,
                recipientDevices,
                current.wire,
            )
            when (result) {
                is NativeOperation.Success -> Unit
                is NativeOperation.Rejected -> return result
                is NativeOperation.Unavailable -> return result
            }
            // If the store still lists the recipient, the server has not acknowledged yet.
            val stillRemaining = handshakeStore.pendingGroupSend(session.userId, session.deviceId)
            if (stillRemaining?.remaining?.containsKey(recipient) == true) {
                return NativeOperation.Unavailable("v3_group_server_ack_pending")
            }
            deliveredMembers++
        }
        val final = handshakeStore.pendingGroupSend(session.userId, session.deviceId)
        // Remaining count comes from the store again; 0 when the reservation is cleared.
        NativeOperation.Success(V3GroupDeliveryProgress(final?.remaining?.size ?: 0, deliveredMembers))
    } catch (error: IllegalArgumentException) {
        NativeOperation.Rejected(error.message?.take(120) ?: "v3_group_invalid_state")
    } catch (error: IllegalStateException) {
        NativeOperation.Rejected(error.message?.take(120) ?: "v3_group_pending_review")
    } catch (error: Exception) {
        NativeOperation.Rejected("v3_group_dispatch_protected_failure")
    }
}
