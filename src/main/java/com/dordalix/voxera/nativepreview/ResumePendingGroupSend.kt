/*
 * Wraps resumePendingGroup with the busy flag and turns any failure into a status message instead
 * of letting it escape.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun resumePendingGroupSend(
  busy: MutableState<Boolean>,
  session: VoxeraApiGateway.Session,
  app: Context,
  selected: V3Group,
  groupStore: AegisV3HandshakeStore,
  pendingGroup: MutableState<AegisV3HandshakeStore.PendingGroupSend?>,
  status: MutableState<String>,
  history: MutableState<List<NativeV3GroupMessage>>,
  locale: String,
) {
  busy.value = true
  try {
    resumePendingGroup(
      session = session,
      context = app,
      group = selected,
      handshakeStore = groupStore,
      resume = pendingGroup,
      status = status,
      messages = history,
      language = locale,
    )
  } catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine still stops instead of being reported as a
    // failure.
    throw error
  } catch (error: Exception) {
    // Error messages are cut to 120 characters, and a fixed fallback text is used when there is
    // none.
    status.value = error.message?.take(120) ?: "Envío conservado."
  } finally {
    // busy is cleared on every exit path, including cancellation.
    busy.value = false
  }
}
