/*
 * Asks the API gateway for v3 groups using the session's access token.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun fetchV3Groups(api: VoxeraApiGateway, session: VoxeraApiGateway.Session) =
    api.v3Groups(session.accessToken)
