/*
 * Clears the selected local SMS by setting its shared Compose state to null.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState

internal fun clearSelectedLocalSms(selectedLocalSms: MutableState<String?>) {
    selectedLocalSms.value = null
}
