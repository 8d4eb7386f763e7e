/*
 * File-private wrapper that passes the session, context, busy flag, locale, status and gateway
 * unchanged to publishPosition.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun nativePublishPositionJob(
	session: VoxeraApiGateway.Session,
	context: Context,
	busy: MutableState<Boolean>,
	locale: String,
	status: MutableState<String>,
	api: VoxeraApiGateway
) {
    publishPosition(session, context, busy, locale, status, api)
}
