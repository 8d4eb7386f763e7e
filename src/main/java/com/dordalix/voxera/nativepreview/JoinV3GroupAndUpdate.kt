/*
 * Joins a group with the current invite text on the IO dispatcher, then writes the outcome into
 * shared Compose state. Success prepends the parsed group, selects it and clears the invite field,
 * while a rejected or unavailable call only sets the status text. The busy flag is set before the
 * call and cleared after the result is handled.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinV3GroupAndUpdate(
    busy: MutableState<Boolean>,
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    invite: MutableState<String>,
    groups: MutableState<List<V3Group>>,
    selectedId: MutableState<String?>,
    status: MutableState<String>,
) {
    busy.value = true
    when (val operation = withContext(Dispatchers.IO) {
        api.joinV3Group(session.accessToken, invite.value)
    }) {
        is NativeOperation.Success -> {
            val group = parseV3GroupEnvelope(operation.value)
            // The joined group goes first; an older copy with the same id is dropped.
            groups.value = listOf(group) + groups.value.filterNot { it.id == group.id }
            selectedId.value = group.id
            // The invite is cleared only on success, so after a failure the text stays in the
            // field.
            invite.value = ""
        }
        is NativeOperation.Rejected -> status.value = operation.reason
        is NativeOperation.Unavailable -> status.value = operation.reason
    }
    busy.value = false
}
