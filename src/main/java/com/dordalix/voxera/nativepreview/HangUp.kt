/*
 * Sends a hang-up request for a family alert on the IO dispatcher and reports the outcome as a
 * localized status through caller-supplied setters. Every path, including cancellation, ends by
 * clearing the busy id and bumping the refresh counter.
 */
package com.dordalix.voxera.nativepreview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun hangUp(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    target: FamilyAlert,
    locale: String,
    setActionStatus: (String) -> Unit,
    setHangupBusyId: (String?) -> Unit,
    getRefresh: () -> Int,
    setRefresh: (Int) -> Unit,
) {
    try {
        when (val operation = withContext(Dispatchers.IO) {
            requestHangup(api, active, target)
        }) {
            is NativeOperation.Success -> {
                // A missing delivered field counts as 0, so only a positive count reports
                // hangup_sent.
                val delivered = operation.value.optInt("delivered", 0)
                val sentText = t(
                    locale,
                    if (delivered > 0) "hangup_sent" else "hangup_unconfirmed",
                )
                setActionStatus(sentText)
            }
            is NativeOperation.Rejected -> setActionStatus(operation.reason)
            is NativeOperation.Unavailable -> {
                val failedText = t(locale, "hangup_failed")
                setActionStatus(failedText)
            }
        }
    } catch (error: CancellationException) {
        // Cancellation must propagate instead of being reported as a failure
        throw error
    } catch (error: Exception) {
        // Any other exception gets the same message as an Unavailable result.
        val failedText = t(locale, "hangup_failed")
        setActionStatus(failedText)
    } finally {
        setHangupBusyId(null)
        // Read-then-write bump, e.g. 3 becomes 4, which signals the caller to reload.
        setRefresh(getRefresh() + 1)
    }
}

private fun t(locale: String, key: String): String = NativeFamilyAlertsText.text(locale, key)
