/*
 * Requests an invite for the selected group on the IO dispatcher while busy is held true, then
 * writes either the formatted invite code or the failure reason into status.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendInvite(
  busy: MutableState<Boolean>,
  api: VoxeraApiGateway,
  session: VoxeraApiGateway.Session,
  selected: V3Group,
  locale: String,
  status: MutableState<String>,
) {
  busy.value = true
  // On success, the returned value's code field fills the localized invite_status template for the
  // given locale.
  when (val operation = withContext(Dispatchers.IO) { api.inviteMember(session, selected.id) }) {
    is NativeOperation.Success -> status.value =
      localFormat(locale, "invite_status", "code" to operation.value.getString("code"))
    is NativeOperation.Rejected -> status.value = operation.reason
    is NativeOperation.Unavailable -> status.value = operation.reason
  }
  busy.value = false
}
