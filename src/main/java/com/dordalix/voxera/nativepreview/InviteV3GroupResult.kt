/*
 * Sends the invite request for the selected group's id on the IO dispatcher and returns the
 * gateway's NativeOperation result unchanged.
 */
package com.dordalix.voxera.nativepreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun inviteV3GroupResult(
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    selected: V3Group,
): NativeOperation<JSONObject> = withContext(Dispatchers.IO) {
    api.inviteV3Group(session.accessToken, selected.id)
}
