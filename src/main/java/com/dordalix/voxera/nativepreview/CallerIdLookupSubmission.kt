/*
 * Runs a caller-ID lookup on the IO dispatcher and writes the outcome into Compose state. On
 * success it sets a display name and a localized risk line, and on failure it puts the reason into
 * the error state. run clears the busy flag after any outcome but never sets it.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallerIdLookupSubmission(
    private val gateway: VoxeraApiGateway,
    private val snapshot: VoxeraApiGateway.Session,
    private val query: String,
    private val locale: String,
    private val lookupNameState: MutableState<String>,
    private val riskDescriptionState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val lookupBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val operation = withContext(Dispatchers.IO) {
            CallerIdLookupRequest(
                gateway = gateway,
                snapshot = snapshot,
                query = query,
            ).fetch()
        }
        // On Rejected or Unavailable, the name and risk states keep whatever values they held
        // before.
        when (operation) {
            is NativeOperation.Success -> {
                val value = operation.value
                // A found result with a blank or missing name falls back to the unnamed label, and
                // a result that is not found shows the unknown-number label.
                lookupNameState.value = if (value.optBoolean("found"))
                    value.optString("name").takeIf { it.isNotBlank() } ?: nativeDialerText(locale, "identity_unnamed")
                else nativeDialerText(locale, "number_unknown")
                // A missing score counts as 0, and the score is clamped to 0..100, so a server
                // value of 140 shows as 100/100. Negative report counts show as 0.
                val score = value.optInt("spamScore", 0).coerceIn(0, 100)
                val reports = value.optInt("spamReports", 0).coerceAtLeast(0)
                riskDescriptionState.value = "${nativeDialerText(locale, "spam_score")}: $score/100 · ${nativeDialerText(locale, "reports")}: $reports. ${nativeDialerText(locale, "spam_disclaimer")}"
            }
            is NativeOperation.Rejected -> errorState.value = operation.reason
            is NativeOperation.Unavailable -> errorState.value = operation.reason
        }
        lookupBusyState.value = false
    }
}
