/*
 * Part of the backend replacement: the billing endpoints. No Google Play purchase can be verified
 * here (that needs Google's Play Developer API and the seller's credentials), so no entitlement is
 * ever active and every verification is refused.
 */
package com.dordalix.voxera.backend

import org.json.JSONObject

/** The app id Voxera's Play listing sells to, as the app checks it against its own package. */
const val PLAY_PACKAGE = "com.dordalix.voxera"

/** An account's subscription: none, since no purchase can be verified here. */
fun entitlementOf(account: Accounts.Account): JSONObject = JSONObject()
    .put("active", false)
    .put("productId", JSONObject.NULL)
    .put("basePlanId", JSONObject.NULL)
    .put("expiresAt", JSONObject.NULL)

fun hasActiveEntitlement(account: Accounts.Account): Boolean = entitlementOf(account).optBoolean("active")

class BillingRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
        router.get("/v1/billing/entitlement") { request -> entitlementOf(request.account) }
        router.get("/v1/billing/config") { _ ->
            JSONObject().put("enabled", true).put("packageName", PLAY_PACKAGE)
        }
        router.post("/v1/billing/google-play/verify") { request ->
            val token = request.body.optString("purchaseToken")
            if (token.length !in 20..4096) fail(400, "invalid_purchase_token")
            // Verifying needs Google Play's server API, which can't be reached from here.
            fail(403, "purchase_not_verifiable")
        }
    }
}
