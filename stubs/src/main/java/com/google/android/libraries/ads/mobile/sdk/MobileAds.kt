// Stand-in for Google's next-gen Mobile Ads SDK (not served by any registry here): initialization
// completes at once, with its listener called on the main thread.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(
        context: Context,
        initializationConfig: InitializationConfig,
        listener: OnAdapterInitializationCompleteListener
    ) {
        Handler(Looper.getMainLooper()).post { listener.onAdapterInitializationComplete(InitializationStatus()) }
    }
}
