/*
 * Requests a new group under the session's access token, named by the name state's current value.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun createV3GroupCall(
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    name: MutableState<String>
): NativeOperation<JSONObject> = api.createV3Group(session.accessToken, name.value)
