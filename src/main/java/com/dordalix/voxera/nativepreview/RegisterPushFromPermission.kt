/*
 * Runs push registration with the session, registering flag and context, writing each reported
 * status into pushStatus, with null stored as an empty string.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun registerPushFromPermission(
    session: VoxeraApiGateway.Session?,
    registering: MutableState<Boolean>,
    context: Context,
    locale: String,
    pushStatus: MutableState<String>,
) {
    registerPush(
        session,
        registering,
        context,
        locale,
        { pushStatus.value = it.orEmpty() },
    )
}
