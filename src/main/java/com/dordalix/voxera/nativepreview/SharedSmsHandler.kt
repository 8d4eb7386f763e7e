/*
 * Switches to the SMS screen for an incoming shared SMS, clearing any local selection first; null
 * leaves both states unchanged.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState

internal fun applySharedSms(
    sharedSms: Pair<Long, String>?,
    selectedLocalSms: MutableState<String?>,
    screen: MutableState<Screen>
) {
    if (sharedSms != null) {
        selectedLocalSms.value = null
        screen.value = Screen.SMS
    }
}
