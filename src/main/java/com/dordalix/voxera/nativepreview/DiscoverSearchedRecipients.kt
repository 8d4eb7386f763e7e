/*
 * Passes one searched number, alone in a list, to the gateway's V3 recipient discovery using the
 * session's access token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun discoverSearchedRecipients(
    gateway: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    number: String
): NativeOperation<JSONObject> = gateway.discoverV3Recipients(session.accessToken, listOf(number))
