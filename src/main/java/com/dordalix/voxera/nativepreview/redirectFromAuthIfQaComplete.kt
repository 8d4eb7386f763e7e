/*
 * Moves the user off the auth screen once QA setup is complete. It sends them to the guide until
 * the FTUE step reaches DONE, and to chat after that.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun redirectFromAuthIfQaComplete(
    qaSetupComplete: Boolean,
    context: Context,
    screenState: MutableState<Screen>,
) {
    if (qaSetupComplete && screenState.value == Screen.AUTH) {
        screenState.value =
            if (NativeFtueState.step(context) < NativeFtueState.DONE) Screen.GUIDE else Screen.CHAT
    }
}
