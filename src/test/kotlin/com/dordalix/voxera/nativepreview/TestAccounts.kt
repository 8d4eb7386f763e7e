package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/** An ID token as the sign-in stand-in issues it for a phone number. */
fun stubIdToken(phone: String): String = "fbstub." + Base64.getUrlEncoder().withoutPadding()
    .encodeToString(JSONObject().put("uid", phone).put("phone", phone).toString().toByteArray())

/** Signs a phone number's installation in with the backend replacement and makes it current. */
fun signIn(context: Context, phone: String, installation: String = UUID.randomUUID().toString()): VoxeraApiGateway.Session {
    val signed = VoxeraApiGateway("https://edge-api.example").signInWithFirebaseInstallation(stubIdToken(phone), installation)
    val session = (signed as NativeOperation.Success).value
    NativeQaSession.accept(context, session)
    return session
}

/** Runs what the test left posted on the main thread (Compose's state notifications), then stops the backend. */
fun closeHost(backend: com.dordalix.voxera.backend.VoxeraBackend) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    backend.close()
}
