/*
 * Part of the backend replacement: the caller endpoints. A number is "found" when it is an
 * account's phone (its name is the account's phone, the only name an account has here); the
 * community spam score comes from the reports, one per account per number.
 */
package com.dordalix.voxera.backend

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CallerRoutes(private val backend: VoxeraBackend) {
    /** Reported number → the user ids that reported it. */
    private val reports = ConcurrentHashMap<String, MutableSet<String>>()

    fun register(router: Router) {
        router.get("/v1/caller-id") { request ->
            val number = e164(request.query["q"].orEmpty())
            val account = backend.accounts.byPhone(number)
            val count = reports[number]?.size ?: 0
            JSONObject()
                .put("found", account != null)
                .put("name", account?.phone ?: "")
                .put("spamScore", score(count))
                .put("spamReports", count)
        }
        router.post("/v1/caller-id/reports") { request ->
            val number = e164(request.body.optString("number"))
            if (request.body.optString("category") !in setOf("scam", "telemarketing")) fail(400, "invalid_category")
            val set = reports.computeIfAbsent(number) { ConcurrentHashMap.newKeySet() }
            val added = set.add(request.account.userId)
            JSONObject().put("accepted", added).put("spamScore", score(set.size)).put("spamReports", set.size)
        }
    }

    /** Each report adds 20 points, up to 100. */
    private fun score(count: Int) = (count * 20).coerceAtMost(100)

    private fun e164(raw: String): String {
        val number = raw.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
        if (!number.matches(Regex("^\\+[1-9][0-9]{7,14}$"))) fail(400, "e164_required")
        return number
    }
}
