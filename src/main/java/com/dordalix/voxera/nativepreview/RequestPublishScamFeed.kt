package com.dordalix.voxera.nativepreview

import org.json.JSONObject

/**
 * The final argument is always true here.
 */
internal fun requestPublishScamFeed(api: VoxeraApiGateway, active: VoxeraApiGateway.Session, draftCategory: String, title: String, body: String): NativeOperation<JSONObject> =
    api.publishScamFeed(active.accessToken, draftCategory, title, body, true)
