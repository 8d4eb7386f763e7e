/*
 * Decodes the chosen image with prepareAvatar off the main thread and stores it as the pending
 * photo. A null result stays in current and shows the invalid-image message.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAvatar(
  context: Context,
  selected: Uri,
  current: MutableState<PreparedAvatar?>,
  consent: MutableState<Boolean>,
  locale: String,
  status: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  val prepared =
    withContext(Dispatchers.IO) { prepareAvatar(context.applicationContext, selected) }
  current.value = prepared
  // Consent is reset, so it must be given again for each new image.
  consent.value = false
  status.value =
    NativeAvatarText.text(
      locale,
      if (current.value != null) "prepared" else "invalid_image",
    )
  // busy is only cleared here.
  busy.value = false
}
