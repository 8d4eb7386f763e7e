/*
 * Asks the gateway on the IO dispatcher for the family-alert SMS link of a tail and writes the
 * matching status text into familySmsStatus. A success shows the localized sent text only when the
 * response marks it shared; otherwise the not-enabled message appears.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun familyAlertStatus(gateway: VoxeraApiGateway, active: VoxeraApiGateway.Session, tail: String, locale: String, familySmsStatus: MutableState<String>) {
    familySmsStatus.value = when (val operation = withContext(Dispatchers.IO) { gateway.familyAlertSmsLinkForTail(active.accessToken, tail) }) {
        is NativeOperation.Success -> if (operation.value.optBoolean("shared", false)) NativeSmsHistoryText.text(locale, "family_alert_sent") else "Family no tiene habilitado compartir alertas para este integrante."
        is NativeOperation.Rejected -> operation.reason
        is NativeOperation.Unavailable -> operation.reason
    }
}
