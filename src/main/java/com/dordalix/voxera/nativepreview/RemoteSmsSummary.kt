/*
 * Runs the scam check on the IO dispatcher and stores either a one-line summary or the failure
 * reason, then clears the busy flag.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the backend to rate the SMS body and reports the risk, score, advice and retention policy.
internal suspend fun remoteSmsSummary(gateway: VoxeraApiGateway, active: VoxeraApiGateway.Session, sms: NativeSmsEntry, remoteSummary: MutableState<String>, remoteBusy: MutableState<Boolean>) {
    // For example, risk "high", score 80 and advice A give "Voxera: high · 80/100. A" plus a
    // retention note. A missing "retainedByVoxera" counts as true, so the note says the policy is
    // unconfirmed.
    remoteSummary.value = when (val operation = withContext(Dispatchers.IO) { gateway.checkSmsScam(active.accessToken, sms.body) }) {
        is NativeOperation.Success -> operation.value.let { value -> "Voxera: ${value.optString("risk", "unknown")} · ${value.optInt("score", 0)}/100. ${value.optString("advice")}${if (value.optBoolean("retainedByVoxera", true)) " No se pudo confirmar la política de retención." else " El análisis indica que el texto no se conserva."}" }
        is NativeOperation.Rejected -> operation.reason
        is NativeOperation.Unavailable -> operation.reason
    }
    // Cleared only after the summary text is set.
    remoteBusy.value = false
}
