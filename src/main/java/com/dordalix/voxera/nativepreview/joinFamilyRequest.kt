/*
 * Sends the current invite code with the session's access token to the gateway's joinFamily call.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun joinFamilyRequest(api: VoxeraApiGateway, session: VoxeraApiGateway.Session, inviteCode: MutableState<String>): NativeOperation<JSONObject> = api.joinFamily(session.accessToken, inviteCode.value)
