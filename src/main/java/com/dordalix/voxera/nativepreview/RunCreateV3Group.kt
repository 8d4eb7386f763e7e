/*
 * Creates a group off the main thread and folds the result into Compose state. On success the new
 * group is prepended and selected; otherwise the reason is shown as status.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCreateV3Group(
    busy: MutableState<Boolean>,
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    name: MutableState<String>,
    groups: MutableState<List<V3Group>>,
    selectedId: MutableState<String?>,
    status: MutableState<String>
) {
    busy.value = true
    // The network call runs on the IO dispatcher, and the state updates below resume on the
    // caller's context.
    when (val operation = withContext(Dispatchers.IO) { createV3GroupCall(api, session, name) }) {
        is NativeOperation.Success -> {
            val created = parseV3GroupEnvelope(operation.value)
            groups.value = listOf(created) + groups.value
            selectedId.value = created.id
            // The name is cleared only on success, so the typed text stays after a failure.
            name.value = ""
        }
        is NativeOperation.Rejected -> status.value = operation.reason
        is NativeOperation.Unavailable -> status.value = operation.reason
    }
    busy.value = false
}
