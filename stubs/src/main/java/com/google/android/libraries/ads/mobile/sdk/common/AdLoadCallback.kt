// Stand-in for the common load types of Google's next-gen Mobile Ads SDK (not served by any
// registry here). The stand-in loads never fail, so LoadAdError is never made by it.
package com.google.android.libraries.ads.mobile.sdk.common

interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T) {}

    fun onAdFailedToLoad(adError: LoadAdError) {}
}

class LoadAdError(val code: Int, val message: String)
