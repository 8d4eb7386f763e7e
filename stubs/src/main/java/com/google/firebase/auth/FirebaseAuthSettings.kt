// Stand-in for Firebase Auth (not served by any registry here): the settings object of FirebaseAuth.
package com.google.firebase.auth

class FirebaseAuthSettings internal constructor() {
    /** Has no effect: the stand-in never runs app verification (reCAPTCHA or Play Integrity). */
    fun setAppVerificationDisabledForTesting(disabled: Boolean) {}
}
