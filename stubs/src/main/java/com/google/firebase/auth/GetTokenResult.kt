// Stand-in for Firebase Auth (not served by any registry here): an ID token from FirebaseUser.getIdToken.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
