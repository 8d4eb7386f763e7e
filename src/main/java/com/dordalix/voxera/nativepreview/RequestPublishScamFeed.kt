package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The field values are read when called; the final argument is always true here.
 */
internal fun requestPublishScamFeed(api: VoxeraApiGateway, active: VoxeraApiGateway.Session, draftCategory: MutableState<String>, title: MutableState<String>, body: MutableState<String>): NativeOperation<JSONObject> =
    api.publishScamFeed(active.accessToken, draftCategory.value, title.value, body.value, true)
