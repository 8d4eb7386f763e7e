/*
 * Screens each call the system hands to this service. It rejects an incoming call from a
 * non-emergency number found in the block store, but still logs the call and shows its
 * notification. If an incoming call was not blocked and its caller verification failed, it arms a
 * store entry and queues a family alert. Any exception leaves the builder untouched, so the call
 * is allowed, and a response is always sent.
 */
package com.dordalix.voxera.nativepreview

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.Connection
import java.util.UUID

class NativeCallScreeningService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        val response = CallScreeningService.CallResponse.Builder()
        try {
            val number = details.handle?.schemeSpecificPart
            val incoming = details.callDirection == Call.Details.DIRECTION_INCOMING
            // A blank or missing number never blocks. nativeIsEmergencyNumber also treats a
            // missing telephony service or any error as an emergency, so any doubt means no block.
            val block = incoming && !number.isNullOrBlank() &&
                !nativeIsEmergencyNumber(applicationContext, number) &&
                NativeCallBlockStore(applicationContext).contains(number)
            // An incoming number that failed carrier verification arms a family alert
            // instead of being shown as trusted.
            val failed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                details.callerNumberVerificationStatus ==
                    Connection.VERIFICATION_STATUS_FAILED
            if (incoming && !block && failed && !number.isNullOrBlank() &&
                !nativeIsEmergencyNumber(applicationContext, number)
            ) {
                // No alert is raised when familyTail returns null. The same random id links the
                // armed store entry to the queued work.
                NativeCallProtectionPolicy.familyTail(number)?.let { tail ->
                    val id = UUID.randomUUID().toString()
                    NativeFamilyCallArmStore(applicationContext).begin(id)
                    NativeFamilyCallAlertWorker.enqueue(applicationContext, "unverified_call", tail, id)
                }
            }
            if (block) {
                // Emergency numbers are never blocked.
                response.setDisallowCall(true).setRejectCall(true)
                    .setSkipCallLog(false).setSkipNotification(false)
            }
        } catch (_: Exception) {}
        // This runs outside the try, so the system gets an answer even after a failure.
        respondToCall(details, response.build())
    }
}
