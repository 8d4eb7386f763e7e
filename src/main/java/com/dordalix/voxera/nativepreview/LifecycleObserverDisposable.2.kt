/*
 * Compose effect result that detaches the given observer from its lifecycle when disposed; a null
 * lifecycle makes disposal do nothing.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
