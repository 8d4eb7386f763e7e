/*
 * Compose effect result that detaches the given observer from the lifecycle on disposal; with a
 * null lifecycle, disposal does nothing.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
