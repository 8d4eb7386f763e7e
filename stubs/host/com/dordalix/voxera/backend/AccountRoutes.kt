/*
 * Part of the backend replacement: sign-in with the sign-in stand-in's ID token, session refresh
 * and the push-token registration.
 */
package com.dordalix.voxera.backend

import java.util.Base64
import org.json.JSONObject

class AccountRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
        router.post("/v1/auth/firebase", auth = false) { request ->
            val phone = phoneOf(request.body.getString("idToken")) ?: fail(401, "invalid_id_token")
            val installation = request.body.getString("installationId")
            if (!installation.matches(Regex("^[0-9a-fA-F-]{36}$"))) fail(400, "invalid_installation")
            backend.accounts.signIn(phone, installation)
        }
        router.post("/v1/auth/refresh", auth = false) { request ->
            backend.accounts.refresh(request.body.getString("refreshToken")) ?: fail(401, "invalid_refresh_token")
        }
        router.post("/v1/push/installation") { request ->
            request.caller.pushToken = request.body.getString("token")
            JSONObject().put("ok", true)
        }
        router.delete("/v1/push/installation") { request ->
            request.caller.pushToken = null
            JSONObject().put("ok", true)
        }
    }

    /** The phone number in an ID token of the sign-in stand-in: "fbstub." + base64url(JSON). */
    private fun phoneOf(idToken: String): String? = runCatching {
        require(idToken.startsWith("fbstub."))
        val json = JSONObject(String(Base64.getUrlDecoder().decode(idToken.removePrefix("fbstub.")), Charsets.UTF_8))
        json.getString("phone").takeIf { it.matches(Regex("^\\+[0-9]{8,15}$")) }
    }.getOrNull()
}
