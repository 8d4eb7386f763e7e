/*
 * Delegates to publishPosition with the same arguments in the same order, adding no behavior of
 * its own.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun publishCurrentPosition(session: VoxeraApiGateway.Session, context: Context, busy: MutableState<Boolean>, locale: String, status: MutableState<String>, api: VoxeraApiGateway) {
  publishPosition(session, context, busy, locale, status, api)
}
