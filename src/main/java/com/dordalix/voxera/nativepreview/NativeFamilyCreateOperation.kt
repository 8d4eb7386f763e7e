/*
 * Asks the gateway to create a family, using the session's access token and the name state's value
 * at call time.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun createFamilyRequest(
	api: VoxeraApiGateway,
	session: VoxeraApiGateway.Session,
	groupName: MutableState<String>
): NativeOperation<JSONObject> = api.createFamily(session.accessToken, groupName.value)
