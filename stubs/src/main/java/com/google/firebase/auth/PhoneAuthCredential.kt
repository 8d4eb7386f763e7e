// Stand-in for Firebase Auth (not served by any registry here): a verification id with the code typed for it.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String?, val smsCode: String?)
