/*
 * Reports an unverified-call alert to the server in the background and then either binds the armed
 * control id to the alert id the server returns or drops the arm record. enqueue packs kind, tail
 * and control id into a one-time WorkManager request that needs a network connection, and doWork
 * reads them back, validates them and restores the sealed session before calling
 * reportFamilyCallAlert. Temporary problems, such as an unavailable auth refresh or an Unavailable
 * reply, return retry. Other failures clear the arm only if it still belongs to this control id,
 * then return success so WorkManager stops.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NativeFamilyCallAlertWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        val kind = inputData.getString(KEY_KIND) ?: return Result.failure()
        val tail = inputData.getString(KEY_TAIL) ?: return Result.failure()
        val controlId = inputData.getString(KEY_CONTROL_ID) ?: return Result.failure()
        // Only the kind "unverified_call" with a 2 to 4 digit tail passes, so "0427" is accepted
        // while "7" or "12345" fail; such bad input ends the work permanently without touching the
        // arm record.
        if (kind != "unverified_call" || !tail.matches(Regex("^[0-9]{2,4}$")) ||
            !NativeCallProtectionPolicy.validAlertId(controlId)
        ) return Result.failure()

        val appContext = applicationContext
        val armStore = NativeFamilyCallArmStore(appContext)
        val sessionStore = NativeSessionStore(appContext)
        if (!sessionStore.hasSealedSession()) {
            // clearIfControl is used instead of clear, so an arm begun later for a different
            // control id is left alone.
            armStore.clearIfControl(controlId)
            return Result.success()
        }

        val session = try {
            sessionStore.restore("https://core-service.example")
        } catch (failure: IllegalStateException) {
            // Only this exact message is treated as a temporary refresh problem worth retrying;
            // any other state error gives up and disarms.
            return if (failure.message == "native_auth_refresh_unavailable") Result.retry()
            else { armStore.clearIfControl(controlId); Result.success() }
        } catch (_: Exception) {
            armStore.clearIfControl(controlId)
            return Result.success()
        }
        if (session == null) {
            armStore.clearIfControl(controlId)
            return Result.success()
        }

        return when (
            val response = VoxeraApiGateway("https://core-service.example")
                .reportFamilyCallAlert(session.accessToken, kind, tail, true)
        ) {
            is NativeOperation.Success -> {
                val shared = response.value.optBoolean("shared", false)
                val alertId = response.value.optString("id")
                // Binding needs both shared == true and a well-formed alert id; bind can still
                // return false if the arm expired or was replaced, and that result is ignored
                // because the work succeeds either way.
                if (shared && NativeCallProtectionPolicy.validAlertId(alertId)) {
                    armStore.bind(controlId, alertId)
                } else {
                    armStore.clearIfControl(controlId)
                }
                Result.success()
            }

            is NativeOperation.Unavailable -> Result.retry()
            is NativeOperation.Rejected -> {
                armStore.clearIfControl(controlId)
                Result.success()
            }
        }
    }

    companion object {
        private const val KEY_KIND = "kind"
        private const val KEY_TAIL = "tail"
        private const val KEY_CONTROL_ID = "control_id"

        fun enqueue(context: Context, kind: String, tail: String, controlId: String) {
            val data = Data.Builder()
                .putString(KEY_KIND, kind)
                .putString(KEY_TAIL, tail)
                .putString(KEY_CONTROL_ID, controlId)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Retries back off exponentially, doubling from a 10 second start, and the work runs
            // only while the device reports a connected network.
            val request = OneTimeWorkRequest.Builder(NativeFamilyCallAlertWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueue(request)
        }
    }
}
