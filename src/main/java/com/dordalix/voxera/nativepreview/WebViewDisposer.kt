/*
 * Tears down the call WebView when the Compose effect is disposed.
 */
package com.dordalix.voxera.nativepreview

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class WebViewDisposer(
    private val closedState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The closed flag is set before teardown so state observers see the call as closed first.
        closedState.value = true
        webViewState.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
        // Clearing the reference stops later reads from reaching the destroyed WebView.
        webViewState.value = null
    }
}
