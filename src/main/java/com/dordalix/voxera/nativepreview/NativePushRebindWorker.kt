/*
 * Restores the saved session in the background and registers it for push, mapping each outcome to
 * a WorkManager result; enqueue schedules this as a single unique job that needs a network
 * connection.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Vuelve a registrar la instalación FCM con la sesión guardada. */
class NativePushRebindWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        val store = NativeSessionStore(applicationContext)
        // With no stored session there is nothing to register, so the job ends as a success
        // instead of a failure.
        if (!store.hasSealedSession()) return Result.success()
        val session = try {
            store.restore("https://edge-gateway.example")
        } catch (error: IllegalStateException) {
            // Only the refresh-unavailable error counts as temporary and is retried; any other
            // state error or exception stops the job for good.
            return if (error.message == "native_auth_refresh_unavailable") Result.retry() else Result.failure()
        } catch (_: Exception) {
            return Result.failure()
        } ?: return Result.success()
        // Unavailable results are retried with the exponential backoff set in enqueue, while
        // rejections end the job.
        return when (NativePushRegistration.registerBlocking(applicationContext, session)) {
            is NativeOperation.Success -> Result.success()
            is NativeOperation.Unavailable -> Result.retry()
            is NativeOperation.Rejected -> Result.failure()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(NativePushRebindWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves a job that is already queued or running in place, so repeated calls do
            // not stack up.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "voxera_fcm_installation_rebind",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
