/*
 * Compose effect cleanup that detaches a lifecycle observer when the effect is disposed.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class NativePermissionCenterDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, disposal does nothing.
        lifecycle?.removeObserver(observer)
    }
}
