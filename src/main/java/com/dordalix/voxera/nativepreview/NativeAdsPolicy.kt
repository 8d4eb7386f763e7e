package com.dordalix.voxera.nativepreview

/**
 * Pure product decision: ads are shown only to authenticated users whose entitlement is known
 * and inactive, once consent allows ads and the SDK is ready.
 */
object NativeAdsPolicy {
    fun shouldShowAds(
        authenticated: Boolean,
        entitlementKnown: Boolean,
        entitlementActive: Boolean,
        consentAllowsAds: Boolean,
        sdkReady: Boolean,
    ): Boolean {
        // All five must hold. An unknown entitlement hides ads, so a user whose entitlement has
        // not loaded is never shown ads.
        return authenticated &&
            entitlementKnown &&
            !entitlementActive &&
            consentAllowsAds &&
            sdkReady
    }
}
