package com.dordalix.voxera.nativepreview

import org.json.JSONObject

/**
 * A null selection asks for every category.
 */
internal fun fetchScamFeed(api: VoxeraApiGateway, active: VoxeraApiGateway.Session, selected: String?): NativeOperation<JSONObject> =
    api.scamFeed(active.accessToken, selected)
