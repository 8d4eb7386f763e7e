/*
 * Runs AegisV3BackgroundSync as a WorkManager job and maps its outcome to a WorkManager Result.
 * enqueue schedules the job under one fixed unique name. The job waits for a connected network and
 * retries with exponential backoff that starts at 30 seconds. With APPEND_OR_REPLACE, a new
 * request is chained after pending work of that name, or starts a fresh chain if the earlier work
 * failed or was cancelled.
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

// Inbox synchronisation in the background; does nothing when no sealed
// session exists.
class AegisV3SyncWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        // Returning success when there is no sealed session ends the job without retries or
        // backoff.
        if (!NativeSessionStore(context).hasSealedSession()) return Result.success()
        // Unavailable asks WorkManager to run the job again after the backoff set in enqueue.
        // Rejected marks the work failed, so the next enqueue starts a new chain.
        return when (AegisV3BackgroundSync.run(context)) {
            is NativeOperation.Success -> Result.success()
            is NativeOperation.Unavailable -> Result.retry()
            is NativeOperation.Rejected -> Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "voxera_aegis_v3_inbox_sync"

        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(AegisV3SyncWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS,
                )
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
        }
    }
}
