/*
 * Runs a caller lookup for one call on the IO dispatcher and writes the name, a spam summary or an
 * error reason into Compose state. A success result is applied only while the call is still
 * selected and the shared QA session user still matches. The busy flag is cleared in finally.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lookupNativeCall(
    call: NativeCallEntry,
    current: VoxeraApiGateway.Session,
    locale: String,
    gateway: VoxeraApiGateway,
    query: String,
    selectedCall: MutableState<NativeCallEntry?>,
    lookupIdentity: MutableState<String?>,
    lookupRisk: MutableState<String?>,
    detailStatus: MutableState<String?>,
    lookupBusy: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) { lookupCallResult(gateway, current, query) }
        // Ignore the result if the user switched calls or sessions meanwhile.
        if (selectedCall.value == call && NativeQaSession.value?.userId == current.userId) {
            when (result) {
                is NativeOperation.Success -> result.value.also { json ->
                    val name = if (json.optBoolean("found")) json.optString("name").ifBlank { NativeCallSecurityText.text(locale, "identity_unnamed") }
                    else NativeCallSecurityText.text(locale, "number_unknown")
                    lookupIdentity.value = name
                    // The score is clamped, so 140 shows as 100/100 and -5 as 0/100; missing keys
                    // default to 0.
                    val score = json.optInt("spamScore", 0).coerceIn(0, 100)
                    val reports = json.optInt("spamReports", 0).coerceAtLeast(0)
                    lookupRisk.value = "${NativeCallSecurityText.text(locale, "spam_score")}: $score/100 · ${NativeCallSecurityText.text(locale, "reports")}: $reports. ${NativeCallSecurityText.text(locale, "spam_disclaimer")}"
                }
                is NativeOperation.Rejected -> detailStatus.value = result.reason
                is NativeOperation.Unavailable -> detailStatus.value = result.reason
            }
        }
    } catch (error: CancellationException) {
        // Cancellation passes through rather than being reported as an unavailable lookup.
        throw error
    } catch (_: Exception) {
        if (selectedCall.value == call) detailStatus.value = NativeCallSecurityText.text(locale, "history_lookup_unavailable")
    } finally {
        if (selectedCall.value == call) lookupBusy.value = false
    }
}
