package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState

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
