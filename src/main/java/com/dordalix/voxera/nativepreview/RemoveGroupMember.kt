/*
 * Removes a member from the selected group while busy is held true; on success it reloads groups
 * through refreshGroups, otherwise status shows the rejection or unavailability reason.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeGroupMember(
  busy: MutableState<Boolean>,
  api: VoxeraApiGateway,
  session: VoxeraApiGateway.Session,
  selected: V3Group,
  member: V3GroupMember,
  groups: MutableState<List<V3Group>>,
  selectedId: MutableState<String?>,
  locale: String,
  status: MutableState<String>,
) {
  busy.value = true
  // Only the removal request runs on the IO dispatcher; the state updates after it run in the
  // caller's context.
  when (val operation = withContext(Dispatchers.IO) {
    api.removeV3GroupMember(session.accessToken, selected.id, member.userId)
  }) {
    is NativeOperation.Success -> refreshGroups(session, api, groups, selectedId, locale, status)
    is NativeOperation.Rejected -> status.value = operation.reason
    is NativeOperation.Unavailable -> status.value = operation.reason
  }
  busy.value = false
}
