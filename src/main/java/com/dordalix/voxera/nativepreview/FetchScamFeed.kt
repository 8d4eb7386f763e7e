package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reads selected.value when called, so the current selection is sent.
 */
internal fun fetchScamFeed(api: VoxeraApiGateway, active: VoxeraApiGateway.Session, selected: MutableState<String>): NativeOperation<JSONObject> =
    api.scamFeed(active.accessToken, selected.value)
