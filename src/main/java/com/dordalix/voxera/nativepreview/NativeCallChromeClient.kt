/*
 * Hooks the call page's WebView. Console output is logged under the VoxeraCall tag, and each
 * media-capture request is answered with a filtered subset of the resources it asked for.
 */
package com.dordalix.voxera.nativepreview

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.compose.runtime.MutableState

internal class NativeCallChromeClient(
    private val permissionsGranted: MutableState<Boolean>,
    private val launch: NativeCallLaunch,
) : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d("VoxeraCall", "${message.message()} @${message.lineNumber()}")
        // Returning true marks the message as handled.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the local call page may capture media; the camera only for video calls.
        val trustedOrigin = request.origin.toString().startsWith("https://voxera.local/")
        // Nothing is granted unless the user-level permission flag is set and the origin check
        // passes.
        val resources = if (permissionsGranted.value && trustedOrigin) {
            request.resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    (launch.media == "video" && it == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            }.toTypedArray()
        } else {
            emptyArray()
        }
        request.grant(resources)
    }
}
