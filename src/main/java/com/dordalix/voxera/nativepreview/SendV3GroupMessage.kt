/*
 * Sends the draft text to a v3 group. It refetches the group list, confirms that the selected
 * group's revision is unchanged, builds the target device map, encodes the payload and reserves
 * the send in the handshake store. The draft is cleared only after that, and the reloaded pending
 * send is published. A sync worker is then enqueued and resumePendingGroup continues delivery.
 * busy stays true for the whole call. Any failure other than cancellation is shown in status, and
 * pendingGroup is refreshed from the store.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendV3GroupMessage(
    selected: V3Group,
    session: VoxeraApiGateway.Session,
    app: Context,
    busy: MutableState<Boolean>,
    api: VoxeraApiGateway,
    draft: MutableState<String>,
    groupStore: AegisV3HandshakeStore,
    pendingGroup: MutableState<AegisV3HandshakeStore.PendingGroupSend?>,
    status: MutableState<String>,
    history: MutableState<List<NativeV3GroupMessage>>,
    locale: String,
) {
    busy.value = true
    try {
        // Unavailable and Rejected both become exceptions, so their reason ends up in status
        // through the catch below.
        val current = when (val result = withContext(Dispatchers.IO) { fetchV3Groups(api, session) }) {
            is NativeOperation.Success -> result.value
            is NativeOperation.Unavailable -> throw IllegalStateException(result.reason)
            is NativeOperation.Rejected -> throw IllegalStateException(result.reason)
        }
        val roster = v3GroupById(current, selected.id) ?: throw IllegalStateException("v3_group_not_accessible")
        // A mismatch means the roster changed after the user opened the group, so sending stops
        // and the payload never carries a stale revision.
        require(roster.getInt("revision") == selected.revision) {
            "v3_group_revision_changed_refresh_required"
        }
        val rosterFingerprint = v3GroupRosterFingerprint(roster)
        val group = parseV3Group(roster)

        // Every member device except this session's own device; members without devices are skipped.
        val targetDevices = LinkedHashMap<String, List<Int>>()
        for (member in group.members) {
            val deviceIds = member.devices
                .filterNot { member.userId == session.userId && it.id == session.deviceId }
                .map { it.id }
            if (deviceIds.isNotEmpty()) {
                targetDevices[member.userId] = deviceIds
            }
        }
        require(targetDevices.isNotEmpty()) { "v3_group_has_no_target_devices" }
        // This runs after the network fetch, so if the active session switched meanwhile, the call
        // aborts before anything is reserved.
        require(
            NativeQaSession.value?.userId == session.userId &&
                NativeQaSession.value?.deviceId == session.deviceId
        ) { "v3_session_changed" }

        val payload = NativeV3GroupWire.encode(
            group.id,
            group.revision,
            session.userId,
            "text",
            draft.value
        )
        withContext(Dispatchers.IO) {
            reserveSend(
                groupStore,
                session,
                group,
                rosterFingerprint,
                payload,
                targetDevices
            )
        }
        // The draft is cleared only after reservation returned without throwing, so a failed send
        // keeps the user's text.
        draft.value = ""
        pendingGroup.value = withContext(Dispatchers.IO) {
            loadPendingGroupSend(
                groupStore,
                session
            )
        }
        AegisV3SyncWorker.enqueue(app)
        resumePendingGroup(session, app, selected, groupStore, pendingGroup, status, history, locale)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported in status as a send error.
        throw cancelled
    } catch (error: Exception) {
        // Messages are cut to 140 characters, and a null message falls back to the localized
        // pending-delivery text.
        status.value = error.message?.take(140) ?: localText(locale, "group_delivery_pending")
        pendingGroup.value = withContext(Dispatchers.IO) { loadPendingGroupSend(groupStore, session) }
    } finally {
        busy.value = false
    }
}
