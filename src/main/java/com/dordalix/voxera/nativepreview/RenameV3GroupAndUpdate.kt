/*
 * Renames the selected group on the IO dispatcher, sending its revision with the new name. Success
 * swaps the returned group into the list and clears the name field, while a rejected or
 * unavailable call only sets the status text.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameV3GroupAndUpdate(
    busy: MutableState<Boolean>,
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    selected: V3Group,
    name: MutableState<String>,
    groups: MutableState<List<V3Group>>,
    status: MutableState<String>,
) {
    busy.value = true
    when (val result = withContext(Dispatchers.IO) {
        api.renameV3Group(session.accessToken, selected.id, name.value, selected.revision)
    }) {
        is NativeOperation.Success -> {
            // If the returned id matches no listed group, the map below leaves the list as it was.
            val renamed = parseV3GroupEnvelope(result.value)
            // Replace the renamed group in place, keeping the list order.
            groups.value = groups.value.map { if (it.id == renamed.id) renamed else it }
            name.value = ""
        }
        is NativeOperation.Rejected -> status.value = result.reason
        is NativeOperation.Unavailable -> status.value = result.reason
    }
    busy.value = false
}
