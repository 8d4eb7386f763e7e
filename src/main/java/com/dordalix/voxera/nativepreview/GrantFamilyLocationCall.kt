/*
 * Callable that asks the gateway to grant family location to one member using the session's access
 * token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

class GrantFamilyLocationCall(private val api: VoxeraApiGateway, private val session: VoxeraApiGateway.Session, private val member: String) {
    operator fun invoke(): NativeOperation<JSONObject> = api.grantFamilyLocation(session.accessToken, member)
}
