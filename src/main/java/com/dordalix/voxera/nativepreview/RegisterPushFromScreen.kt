/*
 * Runs push registration for this screen, storing each reported status in pushStatus and turning a
 * null status into an empty string.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun registerPushFromScreen(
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
