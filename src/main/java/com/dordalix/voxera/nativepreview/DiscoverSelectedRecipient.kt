/*
 * Looks up the selected recipient again by its stored phone, using the session's access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

suspend fun discoverSelectedRecipient(
    api: VoxeraApiGateway,
    s: VoxeraApiGateway.Session,
    selected: ChatRecipient
): NativeOperation<JSONObject> = api.discoverV3Recipients(s.accessToken, listOf(selected.phone))
