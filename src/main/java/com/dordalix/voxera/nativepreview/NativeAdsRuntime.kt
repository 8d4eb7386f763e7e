/*
 * Runs the consent and ad SDK startup once per process and exposes the outcome as Compose state
 * (consentAllowsAds, privacyOptionsRequired, sdkReady). initialize requests a consent update, and
 * every callback path funnels into publishConsentState, which reads the current consent status and
 * starts the Mobile Ads SDK once ads may be requested. showPrivacyOptions reuses the cached
 * ConsentInformation and republishes after the form closes.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns Google's User Messaging Platform and Mobile Ads SDK lifecycle for the native app.
 *
 * The SDK is only initialized once the consent information allows ad requests. State changes
 * from Google callbacks flow through Compose state.
 */
object NativeAdsRuntime {
    private val consentStarted = AtomicBoolean(false)
    private val mobileAdsStarted = AtomicBoolean(false)
    private var consentInformation: ConsentInformation? = null
    var consentAllowsAds by mutableStateOf(false)
        private set
    var sdkReady by mutableStateOf(false)
        private set

    fun initialize(activity: Activity) {
        // The flag is never cleared, so only the first call in the process requests a consent
        // update.
        if (!consentStarted.compareAndSet(false, true)) return
        val information = UserMessagingPlatform.getConsentInformation(activity).also {
            consentInformation = it
        }
        // The failure callback still publishes, using whatever consent status UMP already holds.
        information.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                // Publishes once on success, then again after the consent form is dismissed or
                // found unnecessary.
                publishConsentState(activity, information)
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    publishConsentState(activity, information)
                }
            },
            { publishConsentState(activity, information) },
        )
    }

    fun showPrivacyOptions(activity: Activity) {
        // Falls back to a fresh lookup when initialize has not stored one yet.
        val information = consentInformation ?: UserMessagingPlatform.getConsentInformation(activity)
        consentInformation = information
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            publishConsentState(activity, information)
        }
    }

    private fun publishConsentState(activity: Activity, information: ConsentInformation) {
        consentAllowsAds = information.canRequestAds()
        privacyOptionsRequired = information.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        // Later publications while consent still allows ads are absorbed by the mobileAdsStarted
        // guard.
        if (consentAllowsAds) initializeMobileAds(activity)
    }

    /**
     * Written only by publishConsentState; true when UMP reports privacy options as REQUIRED.
     */
    var privacyOptionsRequired by mutableStateOf(false)
        private set

    private fun initializeMobileAds(activity: Activity) {
        // Guards against starting the SDK twice when consent is published several times.
        if (!mobileAdsStarted.compareAndSet(false, true)) return
        Thread {
            try {
                val configuration = InitializationConfig.Builder("ca-app-pub-0000000000000000~0000000000").build()
                // The completion callback hops to the UI thread before writing Compose state.
                MobileAds.initialize(activity, configuration) { activity.runOnUiThread { sdkReady = true } }
            } catch (e: Exception) {
                // Clearing the flag lets a later consent publication try initialization again.
                mobileAdsStarted.set(false)
                activity.runOnUiThread { sdkReady = false }
            }
        }.start()
    }
}
