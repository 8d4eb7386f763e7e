/*
 * Removes the user from the selected group off the main thread. On success it clears the selection
 * and reloads the groups; otherwise it shows the reason as status.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runRemoveV3GroupMember(
    busy: MutableState<Boolean>,
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    selected: V3Group,
    selectedId: MutableState<String?>,
    groups: MutableState<List<V3Group>>,
    locale: String,
    status: MutableState<String>
) {
    busy.value = true
    when (val operation = withContext(Dispatchers.IO) { removeV3GroupMemberCall(api, session, selected) }) {
        is NativeOperation.Success -> {
            // The selection is cleared before reloading so it no longer points at a group the user
            // just left.
            selectedId.value = null
            refreshGroups(session, api, groups, selectedId, locale, status)
        }
        is NativeOperation.Rejected -> status.value = operation.reason
        is NativeOperation.Unavailable -> status.value = operation.reason
    }
    busy.value = false
}
