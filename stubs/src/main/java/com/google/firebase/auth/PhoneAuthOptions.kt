// Stand-in for Firebase Auth (not served by any registry here): what PhoneAuthProvider.verifyPhoneNumber needs.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutMillis: Long? = null
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /** Like Firebase, accepts 0 to 120 seconds. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply {
            require(unit.toSeconds(timeout) in 0..120) { "The timeout must be between 0 and 120 seconds." }
            timeoutMillis = unit.toMillis(timeout)
        }

        /**
         * The Activity is only checked for null in build and is not kept on PhoneAuthOptions,
         * unlike Firebase, which uses it for its reCAPTCHA fallback during verification.
         */
        fun setActivity(activity: Activity) = apply { this.activity = activity }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }

        /** Like Firebase, needs a phone number, a timeout, an Activity and callbacks. */
        fun build(): PhoneAuthOptions {
            checkNotNull(activity) { "You must specify an Activity on your PhoneAuthOptions." }
            return PhoneAuthOptions(
                auth,
                checkNotNull(phoneNumber) { "You must specify a phone number." },
                checkNotNull(timeoutMillis) { "You must specify an auto-retrieval timeout." },
                checkNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions." },
            )
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}
