package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAvatarCheck(
  session: VoxeraApiGateway.Session,
  busy: MutableState<Boolean>,
  gateway: VoxeraApiGateway,
  configured: MutableState<Boolean>,
  locale: String,
  status: MutableState<String>,
) {
  // Passes every argument through to check in the same order.
  check(session, busy, gateway, configured, locale, status)
}

/**
 * Reads whether the account has a profile photo. The answer is ignored if another user signed in
 * while the request was running; busy is cleared either way.
 */
internal suspend fun check(
  session: VoxeraApiGateway.Session,
  busy: MutableState<Boolean>,
  gateway: VoxeraApiGateway,
  configured: MutableState<Boolean>,
  locale: String,
  status: MutableState<String>,
) {
  busy.value = true
  val result = withContext(Dispatchers.IO) { gateway.myAvatarStatus(session.accessToken) }
  if (NativeQaSession.value?.userId == session.userId) {
    when (result) {
      is NativeOperation.Success -> {
        // A missing "configured" field reads as false.
        configured.value = result.value.optBoolean("configured")
        status.value = NativeAvatarText.text(locale, if (configured.value) "registered" else "not_registered")
      }
      is NativeOperation.Rejected -> status.value = result.reason
      is NativeOperation.Unavailable -> status.value = result.reason
    }
  }
  busy.value = false
}
