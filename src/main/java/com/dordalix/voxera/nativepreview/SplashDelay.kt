/*
 * Waits 150 ms, then marks the splash as done in Compose state.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun awaitSplash(splashDone: MutableState<Boolean>) {
    delay(timeMillis = 150)
    splashDone.value = true
}
