/*
 * Looks up recipients for one phone number, sent as a single-element list with the session's
 * access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

suspend fun discoverRecipientsByNumber(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    number: String
): NativeOperation<JSONObject> = api.discoverV3Recipients(active.accessToken, listOf(number))
