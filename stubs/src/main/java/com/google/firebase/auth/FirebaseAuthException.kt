// Stand-in for Firebase Auth (not served by any registry here): an auth error with its "ERROR_..." code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
