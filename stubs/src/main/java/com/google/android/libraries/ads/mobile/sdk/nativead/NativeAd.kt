// Stand-in for the native ad types of Google's next-gen Mobile Ads SDK (not served by any registry
// here): a load delivers a placeholder ad (headline "Ad" and a body text) on the main thread, and
// NativeAdView is a plain FrameLayout.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

class NativeAd(
    val headline: String,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?
) {
    enum class NativeAdType { NATIVE }

    fun destroy() {}
}

class NativeAdRequest(val adUnitId: String, val nativeAdTypes: List<NativeAd.NativeAdType>) {
    class Builder(
        private val adUnitId: String,
        private val nativeAdTypes: List<NativeAd.NativeAdType>
    ) {
        fun build() = NativeAdRequest(adUnitId, nativeAdTypes)
    }
}

interface NativeAdLoaderCallback {
    fun onNativeAdLoaded(nativeAd: NativeAd) {}

    fun onAdFailedToLoad(adError: LoadAdError) {}
}

object NativeAdLoader {
    @JvmStatic
    fun load(adRequest: NativeAdRequest, adLoadCallback: NativeAdLoaderCallback) {
        Handler(Looper.getMainLooper()).post {
            adLoadCallback.onNativeAdLoaded(
                NativeAd(headline = "Ad", body = "Placeholder ad", advertiser = null, callToAction = null)
            )
        }
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var advertiserView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null

    /** Nothing to track or click through; the asset views already show the ad. */
    fun registerNativeAd(nativeAd: NativeAd, mediaView: MediaView?) {}
}

class MediaView(context: Context) : FrameLayout(context)
