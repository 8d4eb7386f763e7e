package com.dordalix.voxera.nativepreview

import android.app.Activity

object NativeAdsCoordinator {
    /**
     * Repeated calls do nothing after the first consent start.
     */
    fun refresh(activity: Activity, @Suppress("UNUSED_PARAMETER") session: VoxeraApiGateway.Session?) {
        // The session is not consulted; only the consent/SDK startup is (re)triggered.
        NativeAdsRuntime.initialize(activity)
    }
}
