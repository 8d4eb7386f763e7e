// Stand-in for Firebase Auth (not served by any registry here): "sends" a random 6-digit code by writing
// it to the log (tag VoxeraAuthStandIn) and to standard output, instead of an SMS.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

class PhoneAuthProvider private constructor() {
    /** Callbacks run on the main thread, as in Firebase. */
    abstract class OnVerificationStateChangedCallbacks {
        /** Never called here: the stand-in has no SMS to retrieve automatically. */
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        private val e164 = Regex("^\\+[1-9][0-9]{7,14}$")
        private val random = SecureRandom()

        /**
         * For a valid E.164 number, remembers a new code under a new verification id, logs
         * "Verification code for <number>: <code>", then calls onCodeSent and, after the timeout,
         * onCodeAutoRetrievalTimeOut. Any other number gets onVerificationFailed.
         */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val main = Handler(Looper.getMainLooper())
            val callbacks = options.callbacks
            val phoneNumber = options.phoneNumber
            if (!phoneNumber.matches(e164)) {
                val error = FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER", "The phone number is not in E.164 format.")
                main.post { callbacks.onVerificationFailed(error) }
                return
            }
            val verificationId = UUID.randomUUID().toString()
            val code = random.nextInt(1_000_000).toString().padStart(6, '0')
            options.auth.pendingCodes[verificationId] = FirebaseAuth.PendingCode(phoneNumber, code)
            val line = "Verification code for $phoneNumber: $code"
            Log.i("VoxeraAuthStandIn", line)
            println(line)
            main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
            main.postDelayed({ callbacks.onCodeAutoRetrievalTimeOut(verificationId) }, options.timeoutMillis)
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
