/*
 * Passes the session's access token and the four optional privacy settings to the gateway, and
 * returns its result unchanged; null arguments are passed on as they are.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun fetchPrivacyUpdate(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    nextPrivateSearch: Boolean?,
    nextShareAvailability: Boolean?,
    nextProfileNotifications: Boolean?,
    nextShareVisits: Boolean?
): NativeOperation<JSONObject> =
    api.updatePrivacyControls(
        active.accessToken,
        nextPrivateSearch,
        nextShareAvailability,
        nextProfileNotifications,
        nextShareVisits
    )
