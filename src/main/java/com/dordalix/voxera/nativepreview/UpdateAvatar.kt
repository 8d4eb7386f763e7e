/*
 * Uploads the prepared photo's encoded data with the session's access token on the IO dispatcher.
 * The result is applied to the shared states only if the same user is still signed in.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAvatar(
  session: VoxeraApiGateway.Session,
  gateway: VoxeraApiGateway,
  photo: PreparedAvatar,
  configured: MutableState<Boolean>,
  current: MutableState<PreparedAvatar?>,
  consent: MutableState<Boolean>,
  locale: String,
  status: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  val result =
    withContext(Dispatchers.IO) { gateway.uploadMyAvatar(session.accessToken, photo.encoded) }
  // The outcome is only applied while the same user is still signed in.
  if (NativeQaSession.value?.userId == session.userId) {
    val message =
      when (result) {
        is NativeOperation.Success -> {
          // On success the account counts as having a photo, and the pending photo and consent are
          // cleared, so another upload needs a new pick and new consent.
          configured.value = true
          current.value = null
          consent.value = false
          NativeAvatarText.text(locale, "updated")
        }
        is NativeOperation.Rejected -> result.reason
        is NativeOperation.Unavailable -> result.reason
      }
    status.value = message
  }
  // busy is cleared even when the result was dropped after a user switch.
  busy.value = false
}
