// Stand-in for the banner types of Google's next-gen Mobile Ads SDK (not served by any registry
// here): a load shows a plain "Ad" text in the AdView and reports success on the main thread.
package com.google.android.libraries.ads.mobile.sdk.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback

class AdView(context: Context) : FrameLayout(context) {
    private var destroyed = false

    fun loadAd(adRequest: BannerAdRequest, adLoadCallback: AdLoadCallback<BannerAd>) {
        Handler(Looper.getMainLooper()).post {
            // A view destroyed before the load finishes shows nothing and reports nothing.
            if (destroyed) return@post
            removeAllViews()
            addView(TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
            })
            adLoadCallback.onAdLoaded(BannerAd())
        }
    }

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}

class BannerAd

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** Keeps the width asked for, with the usual 50dp banner height. */
        @JvmStatic
        fun getLargeAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class BannerAdRequest(val adUnitId: String, val adSize: AdSize) {
    class Builder(private val adUnitId: String, private val adSize: AdSize) {
        fun build() = BannerAdRequest(adUnitId, adSize)
    }
}
