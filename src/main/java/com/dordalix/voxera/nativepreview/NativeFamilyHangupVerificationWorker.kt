/*
 * Checks an armed alert with the server before hanging up the call. enqueue schedules unique work
 * keyed by the lowercased alert id with KEEP, needing a network connection and backing off
 * exponentially from 30 seconds. doWork returns success once the arm no longer matches. Otherwise
 * it restores the session, fetches family alerts and passes them to
 * NativeFamilyHangupVerificationPolicy. Only an AUTHORIZED verdict goes on to endIfAuthorized. An
 * unconfirmed alert or an Unavailable reply retries, and everything else fails.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Checks an armed alert with the server before ending its call; gives up after four attempts. */
class NativeFamilyHangupVerificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val alertId = inputData.getString(ALERT_ID) ?: return Result.failure()
        // runAttemptCount starts at 0, so runs 0 to 3 do the check and a fifth run fails at once.
        if (!NativeCallProtectionPolicy.validAlertId(alertId) || runAttemptCount >= 4) {
            return Result.failure()
        }
        val appContext = applicationContext
        return try {
            val armStore = NativeFamilyCallArmStore(appContext)
            // An expired, cleared or differently bound arm leaves nothing to end, so the work
            // finishes without retrying.
            if (!armStore.matches(alertId)) return Result.success()
            if (!NativeFamilyCallControl.hasRequiredPermissions(appContext)) {
                return Result.failure()
            }
            val session = NativeSessionStore(appContext)
                .restore("https://core-service.example")
                ?: return Result.failure()
            when (val response = VoxeraApiGateway("https://core-service.example")
                .familyAlerts(session.accessToken)) {
                is NativeOperation.Unavailable -> Result.retry()
                is NativeOperation.Rejected -> Result.failure()
                is NativeOperation.Success -> when (
                    NativeFamilyHangupVerificationPolicy.verify(
                        response.value,
                        session.userId,
                        alertId,
                    )
                ) {
                    NativeFamilyHangupVerificationPolicy.Verdict.AUTHORIZED ->
                        if (NativeFamilyCallControl.endIfAuthorized(appContext, alertId)) {
                            Result.success()
                        } else {
                            Result.failure()
                        }
                    NativeFamilyHangupVerificationPolicy.Verdict.AWAITING_SERVER_CONFIRMATION ->
                        Result.retry()
                    NativeFamilyHangupVerificationPolicy.Verdict.REJECTED -> Result.failure()
                }
            }
        } catch (failure: IllegalStateException) {
            // Only this exact message counts as a temporary refresh problem, matching the handling
            // in NativeFamilyCallAlertWorker.
            if (failure.message == "native_auth_refresh_unavailable") Result.retry()
            else Result.failure()
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        private const val ALERT_ID = "family_hangup_alert_id"

        fun enqueue(context: Context, alertId: String) {
            if (!NativeCallProtectionPolicy.validAlertId(alertId)) return
            val appContext = context.applicationContext
            // The work name uses the lowercased id, so "AB12" and "ab12" share one entry, and KEEP
            // ignores a new request while one is pending or running.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                "voxera_family_hangup_verified_${alertId.lowercase(Locale.ROOT)}",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(NativeFamilyHangupVerificationWorker::class.java)
                    .setInputData(Data.Builder().putString(ALERT_ID, alertId).build())
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
