/*
 * Effect result that unregisters a lifecycle observer from its lifecycle when the effect is
 * disposed.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, disposal does nothing.
        lifecycle?.removeObserver(observer)
    }
}
