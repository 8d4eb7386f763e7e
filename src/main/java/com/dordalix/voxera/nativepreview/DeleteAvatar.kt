/*
 * Asks the gateway, on the IO dispatcher, to remove the signed-in user's profile photo, then shows
 * the outcome through the shared Compose states.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAvatar(
  gateway: VoxeraApiGateway,
  session: VoxeraApiGateway.Session,
  configured: MutableState<Boolean>,
  current: MutableState<PreparedAvatar?>,
  locale: String,
  status: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  val result = withContext(Dispatchers.IO) { gateway.deleteMyAvatar(session.accessToken) }
  val message =
    when (result) {
      is NativeOperation.Success -> {
        // On success the account is marked as having no photo, and any prepared photo not yet
        // uploaded is dropped.
        configured.value = false
        current.value = null
        NativeAvatarText.text(locale, "deleted")
      }
      is NativeOperation.Rejected -> result.reason
      is NativeOperation.Unavailable -> result.reason
    }
  status.value = message
  // busy is only cleared here and never set.
  busy.value = false
}
