/*
 * Decides whether ads may be shown, then renders a banner for call history and a native ad for SMS
 * history in Compose. Both entry composables call rememberNativeAdsEligible, which fetches the
 * billing entitlement for the current NativeQaSession on the IO dispatcher and passes it to
 * NativeAdsPolicy along with consent and SDK readiness from NativeAdsRuntime. Each composable puts
 * the privacy-options entry above its ad slot. Ads load only outside inspection mode and only when
 * an Activity is found. The banner's AdView and each loaded NativeAd are destroyed when they leave
 * composition.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity, and returns null
 * if the chain ends at a context that is not one.
 */
private fun voxeraAdsActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

/**
 * Until the entitlement request succeeds, the policy sees entitlementKnown as false and
 * entitlementActive as false.
 */
@Composable
private fun rememberNativeAdsEligible(): Boolean {
    val session = NativeQaSession.value
    // Both flags are keyed on all three session fields, so a change of user, device or token
    // recreates them as false in the same composition that restarts the effect.
    val entitlementKnown = remember(session?.userId, session?.deviceId, session?.accessToken) {
        mutableStateOf(false)
    }
    val entitlementActive = remember(session?.userId, session?.deviceId, session?.accessToken) {
        mutableStateOf(false)
    }
    LaunchedEffect(session?.userId, session?.deviceId, session?.accessToken) {
        // Clears any earlier result so it cannot apply while a new request runs; with no session
        // both flags stay false and the policy sees authenticated as false.
        entitlementKnown.value = false
        entitlementActive.value = false
        val activeSession = session ?: return@LaunchedEffect
        // If the keys change during the call, the effect is cancelled and this result is never
        // applied.
        val response = withContext(Dispatchers.IO) {
            VoxeraApiGateway("https://api.example").billingEntitlement(activeSession.accessToken)
        }
        // Ignore the result if the session changed while the request was running.
        val latestSession = NativeQaSession.value
        // Fields are compared one by one, so a new session object carrying the same values still
        // accepts the result.
        if (
            latestSession == null ||
            latestSession.userId != activeSession.userId ||
            latestSession.deviceId != activeSession.deviceId ||
            latestSession.accessToken != activeSession.accessToken
        ) return@LaunchedEffect
        when (response) {
            is NativeOperation.Success -> {
                // A missing "active" field counts as inactive, but the entitlement is still marked
                // as known.
                entitlementActive.value = response.value.optBoolean("active", false)
                entitlementKnown.value = true
            }
            is NativeOperation.Rejected -> {
                // Rejected and Unavailable both leave the entitlement unknown, so the policy
                // decides with entitlementKnown false.
                entitlementActive.value = false
                entitlementKnown.value = false
            }
            is NativeOperation.Unavailable -> {
                entitlementActive.value = false
                entitlementKnown.value = false
            }
        }
    }
    return NativeAdsPolicy.shouldShowAds(
        authenticated = session != null,
        entitlementKnown = entitlementKnown.value,
        entitlementActive = entitlementActive.value,
        consentAllowsAds = NativeAdsRuntime.consentAllowsAds,
        sdkReady = NativeAdsRuntime.sdkReady
    )
}

@Composable
private fun NativeAdsPrivacyEntry() {
    // Renders nothing without an Activity, because showPrivacyOptions takes one.
    val activity = voxeraAdsActivity(LocalContext.current) ?: return
    if (!NativeAdsRuntime.privacyOptionsRequired) return
    // The default locale's tag, for example "en-US", selects the label text.
    val appLanguage = Locale.getDefault().toLanguageTag()
    TextButton(onClick = { NativeAdsRuntime.showPrivacyOptions(activity) }) {
        Text(NativeAdsText.privacy(appLanguage))
    }
}

@Composable
fun NativePrivacyOptionsButton() {
    NativeAdsPrivacyEntry()
}

@Composable
fun NativeCallHistoryBannerAd() {
    val activity = voxeraAdsActivity(LocalContext.current)
    val inPreview = LocalInspectionMode.current
    val shouldShowAds = rememberNativeAdsEligible()

    Column(modifier = Modifier.fillMaxWidth()) {
        NativeAdsPrivacyEntry()
        // Returning from the Column lambda keeps the privacy entry composed even when no ad is
        // shown.
        if (!shouldShowAds || inPreview || activity == null) return@Column

        // One AdView is kept per Activity instance; when the activity changes, a new view is
        // created and the old one is destroyed by the DisposableEffect keyed on adView.
        val adView = remember(activity) { AdView(activity) }

        LaunchedEffect(adView, shouldShowAds) {
            // The adaptive size uses a fixed width of 360 rather than the measured width of the
            // column.
            val adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, 360)
            val request = BannerAdRequest.Builder(
                "ca-app-pub-3940256099942544/9214589741",
                adSize
            ).build()

            adView.loadAd(
                request,
                object : AdLoadCallback<BannerAd> {
                    // Both load outcomes are discarded, so a failed load leaves the slot empty and
                    // nothing retries it.
                    override fun onAdLoaded(ad: BannerAd) = Unit
                    override fun onAdFailedToLoad(adError: LoadAdError) = Unit
                }
            )
        }

        // The factory returns the remembered view, so recomposition reuses the same AdView instead
        // of building another.
        AndroidView(
            factory = { adView },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        )

        DisposableEffect(adView) {
            onDispose { adView.destroy() }
        }
    }
}

/**
 * Hides the optional fields that are null or blank and registers the remaining asset views with
 * the NativeAdView; the attribution label is shown but is not assigned as an asset view.
 */
private fun buildNativeAdView(
    context: Context,
    nativeAd: NativeAd,
    attribution: String,
    textColor: Int
): NativeAdView {
    val root = NativeAdView(context)
    val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Converts 12 dp to pixels; at density 2.75 this gives 33 pixels of padding on each side.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    val attributionLabel = TextView(context).apply {
        text = attribution
        textSize = 11f
        setTextColor(textColor)
    }
    val headline = TextView(context).apply {
        text = nativeAd.headline
        textSize = 17f
        setTextColor(textColor)
    }
    val advertiser = TextView(context).apply {
        text = nativeAd.advertiser.orEmpty()
        setTextColor(textColor)
        visibility = if (nativeAd.advertiser.isNullOrBlank()) View.GONE else View.VISIBLE
    }
    val body = TextView(context).apply {
        text = nativeAd.body.orEmpty()
        setTextColor(textColor)
        visibility = if (nativeAd.body.isNullOrBlank()) View.GONE else View.VISIBLE
    }
    val cta = Button(context).apply {
        text = nativeAd.callToAction.orEmpty()
        isAllCaps = false
        visibility = if (nativeAd.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    content.addView(attributionLabel)
    content.addView(headline)
    content.addView(advertiser)
    content.addView(body)
    content.addView(cta)
    root.addView(content)
    // The asset views are assigned before registerNativeAd is called.
    root.headlineView = headline
    root.advertiserView = advertiser
    root.bodyView = body
    root.callToActionView = cta
    root.registerNativeAd(nativeAd, null)
    return root
}

@Composable
fun NativeSmsHistoryNativeAd() {
    val context = LocalContext.current
    val activity = voxeraAdsActivity(context)
    val inPreview = LocalInspectionMode.current
    val shouldShowAds = rememberNativeAdsEligible()
    val appLanguage = Locale.getDefault().toLanguageTag()
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    // Holds the ad on display; replacing or clearing it triggers the DisposableEffect keyed on
    // nativeAd, which destroys the previous ad.
    var nativeAd by remember { mutableStateOf<NativeAd?>(null) }
    // Set when the composable leaves composition and read from the loader callback, which may run
    // off the UI thread.
    val lifecycleDisposed = remember { AtomicBoolean(false) }

    // Clearing the ad when eligibility turns off destroys it through the DisposableEffect keyed on
    // nativeAd.
    LaunchedEffect(shouldShowAds) {
        if (!shouldShowAds) {
            nativeAd = null
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        NativeAdsPrivacyEntry()
        if (shouldShowAds && !inPreview && activity != null) {
            // This effect exists only while the branch is composed, so a new load starts whenever
            // eligibility returns or the activity changes.
            LaunchedEffect(shouldShowAds, activity) {
                val request = NativeAdRequest.Builder(
                    "ca-app-pub-3940256099942544/2247696110",
                    listOf(NativeAd.NativeAdType.NATIVE)
                ).build()

                NativeAdLoader.load(
                    request,
                    object : NativeAdLoaderCallback {
                        override fun onNativeAdLoaded(ad: NativeAd) {
                            // Checked once on the callback thread to skip the UI hop, and again on
                            // the UI thread because disposal can happen between the two checks.
                            if (lifecycleDisposed.get()) {
                                ad.destroy()
                            } else {
                                activity.runOnUiThread {
                                    if (lifecycleDisposed.get()) ad.destroy() else nativeAd = ad
                                }
                            }
                        }
                        override fun onAdFailedToLoad(adError: LoadAdError) = Unit
                    }
                )
            }

            nativeAd?.let { ad ->
                key(ad) {
                    AndroidView(
                        factory = {
                            buildNativeAdView(
                                context = context,
                                nativeAd = ad,
                                attribution = NativeAdsText.attribution(appLanguage),
                                textColor = textColor
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                    )
                }
            }
        }
    }

    // Captures the ad that is current when the effect starts, so onDispose destroys that ad rather
    // than whatever value nativeAd holds at disposal.
    DisposableEffect(nativeAd) {
        val ad = nativeAd
        onDispose {
            ad?.destroy()
        }
    }

    // Runs once for the lifetime of this composable; after disposal, late loader callbacks destroy
    // their ads instead of storing them.
    DisposableEffect(Unit) {
        onDispose {
            lifecycleDisposed.set(true)
        }
    }
}
