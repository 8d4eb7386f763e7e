// Stand-in for the initialization types of Google's next-gen Mobile Ads SDK (not served by any
// registry here): a config that only holds the app id, and an empty status.
package com.google.android.libraries.ads.mobile.sdk.initialization

class InitializationConfig(val applicationId: String) {
    class Builder(private val applicationId: String) {
        fun build() = InitializationConfig(applicationId)
    }
}

class InitializationStatus

fun interface OnAdapterInitializationCompleteListener {
    fun onAdapterInitializationComplete(initializationStatus: InitializationStatus)
}
