/*
 * When the call page finishes loading, starts the call by invoking the page's voxeraStart function
 * with the media kind and the optional remote offer.
 */
package com.dordalix.voxera.nativepreview

import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

internal class NativeCallWebViewClient(
    private val launch: NativeCallLaunch,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // This is an exact match, so any other path or query string skips the start call.
        if (url != "https://voxera.local/") return
        // Without a remote offer the page receives a JavaScript null.
        val offer = launch.remoteOffer?.let(JSONObject::quote) ?: "null"
        view.evaluateJavascript("window.voxeraStart(${JSONObject.quote(launch.media)},$offer);", null)
    }
}
