/*
 * Reads the server's alerts JSON and decides whether the given user's alert allows ending the
 * call, returning AUTHORIZED, AWAITING_SERVER_CONFIRMATION or REJECTED. Most defects reject: a
 * malformed id, a bad user id, more than 50 alerts, a non-object entry, the wrong member, an
 * inactive kind, callActive false, or a bad creation time. A creation time outside the last ten
 * minutes also rejects.
 */
package com.dordalix.voxera.nativepreview

import java.time.Instant
import org.json.JSONObject

/** Decides whether the server's alert list authorizes ending the call for an alert. */
object NativeFamilyHangupVerificationPolicy {
    private val activeCallKinds = setOf(
        "suspicious_call",
        "spam_call",
        "voice_clone",
        "unverified_call",
    )

    enum class Verdict {
        AUTHORIZED,
        AWAITING_SERVER_CONFIRMATION,
        REJECTED,
    }

    fun verify(
        response: JSONObject,
        userId: String,
        alertId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Verdict {
        // userId must be 36 characters of hex digits and dashes, the shape of a UUID string.
        if (!NativeCallProtectionPolicy.validAlertId(alertId) ||
            !userId.matches(Regex("^[0-9a-fA-F-]{36}$"))
        ) return Verdict.REJECTED
        val alerts = response.optJSONArray("alerts") ?: return Verdict.REJECTED
        if (alerts.length() > 50) return Verdict.REJECTED
        var alert: JSONObject? = null
        for (index in 0 until alerts.length()) {
            // A non-object entry met before the match rejects the whole response instead of being
            // skipped.
            val candidate = alerts.optJSONObject(index) ?: return Verdict.REJECTED
            if (candidate.optString("id") == alertId) {
                alert = candidate
                break
            }
        }
        if (alert == null) return Verdict.REJECTED
        if (alert.optString("memberId") != userId ||
            alert.optString("kind") !in activeCallKinds ||
            !alert.optBoolean("callActive", false)
        ) return Verdict.REJECTED
        val createdAt = parseTime(alert.optString("createdAt")) ?: return Verdict.REJECTED
        val ageMs = nowMs - createdAt
        // Example: createdAt 1,000,000 and nowMs 1,660,000 give an age of 660,000 ms, above the
        // 600,000 limit, so it is rejected; a negative age also fails.
        if (ageMs !in 0..600_000L) return Verdict.REJECTED

        // A missing handledAt means the server has not confirmed the alert yet.
        val handledAt = parseTime(alert.optString("handledAt"))
            ?: return Verdict.AWAITING_SERVER_CONFIRMATION
        // handledAt must not precede createdAt and may be at most 30,000 ms past nowMs; with nowMs
        // 1,100,000, a handledAt of 1,140,000 is rejected.
        return if (handledAt in createdAt..(nowMs + 30_000L)) {
            Verdict.AUTHORIZED
        } else {
            Verdict.REJECTED
        }
    }

    private fun parseTime(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
