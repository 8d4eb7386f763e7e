// Stand-in for Firebase Auth (not served by any registry here): one FirebaseAuth per FirebaseApp,
// keeping the codes sent by PhoneAuthProvider and the signed-in user in memory for this process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    /** A code sent to [phoneNumber] by [PhoneAuthProvider.verifyPhoneNumber]. */
    internal class PendingCode(val phoneNumber: String, val code: String)

    /** Sent codes by verification id; a code is used up by a successful sign-in. */
    internal val pendingCodes = ConcurrentHashMap<String, PendingCode>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val firebaseAuthSettings = FirebaseAuthSettings()

    /**
     * Signs in when the credential's code is the one sent for its verification id. The user id is
     * a name-based UUID of the phone number, so the same number always gets the same uid.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val result = TaskCompletionSource<AuthResult>()
        val id = credential.verificationId
        val pending = id?.let { pendingCodes[it] }
        if (id == null || pending == null) {
            result.setException(FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID", "The verification id is unknown or already used."))
        } else if (credential.smsCode != pending.code || !pendingCodes.remove(id, pending)) {
            result.setException(FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is not the one sent."))
        } else {
            val uid = UUID.nameUUIDFromBytes(pending.phoneNumber.toByteArray(Charsets.UTF_8)).toString()
            currentUser = FirebaseUser(uid, pending.phoneNumber)
            result.setResult(AuthResult())
        }
        return result.task
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instances = Collections.synchronizedMap(IdentityHashMap<FirebaseApp, FirebaseAuth>())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth() }
    }
}
