/*
 * Submits a spam report on the IO dispatcher and always writes a message into the error state,
 * whatever the outcome. It then clears the busy flag, which it never sets itself.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallerSpamReportSubmission(
    private val gateway: VoxeraApiGateway,
    private val active: VoxeraApiGateway.Session,
    private val submittedNumber: String,
    private val category: String,
    private val locale: String,
    private val errorState: MutableState<String>,
    private val lookupBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val operation = withContext(Dispatchers.IO) {
            CallerSpamReportRequest(
                gateway = gateway,
                active = active,
                submittedNumber = submittedNumber,
                category = category,
            ).fetch()
        }
        // Success also goes into the error state, as the localized report-sent text, so this state
        // carries status messages and not only failures.
        errorState.value = when (operation) {
            is NativeOperation.Success -> nativeDialerText(locale, "report_sent")
            is NativeOperation.Rejected -> operation.reason
            is NativeOperation.Unavailable -> operation.reason
        }
        lookupBusyState.value = false
    }
}
