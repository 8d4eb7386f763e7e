// Stand-in for Firebase Auth (not served by any registry here): the user a phone sign-in creates.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Base64
import org.json.JSONObject

class FirebaseUser internal constructor(private val uid: String, val phoneNumber: String?) {
    private var cachedToken: String? = null
    private var cachedAt = 0L

    /**
     * Returns "fbstub." + base64url, without padding, of {"uid": ..., "phone": "+E164", "iat": seconds}.
     * With forceRefresh false a token younger than an hour is reused, like a cached ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val token = synchronized(this) {
            cachedToken?.takeIf { !forceRefresh && now - cachedAt < 3600 } ?: run {
                val claims = JSONObject().put("uid", uid).put("phone", phoneNumber).put("iat", now)
                val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray(Charsets.UTF_8))
                cachedAt = now
                "fbstub.$encoded".also { cachedToken = it }
            }
        }
        return TaskCompletionSource<GetTokenResult>().apply { setResult(GetTokenResult(token)) }.task
    }
}
