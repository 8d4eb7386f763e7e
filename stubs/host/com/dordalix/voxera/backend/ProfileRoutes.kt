/*
 * Part of the backend replacement: the profile endpoints (privacy controls, profile visits,
 * incognito and the profile photo), with each account's settings kept in memory.
 */
package com.dordalix.voxera.backend

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ProfileRoutes(private val backend: VoxeraBackend) {
    private class Profile {
        var privateSearch = false
        var shareAvailability = false
        var profileViewNotifications = false
        var shareProfileVisits = false
        var incognito = false
        var avatar: ByteArray? = null
        // Times others viewed this profile. No endpoint here shows one account's profile to
        // another, so none are recorded yet and the count stays at 0.
        val visits = mutableListOf<Instant>()
    }

    private val profiles = ConcurrentHashMap<String, Profile>()

    private fun profile(account: Accounts.Account) = profiles.getOrPut(account.userId) { Profile() }

    fun register(router: Router) {
        router.get("/v1/profile/privacy") { request ->
            val p = profile(request.account)
            synchronized(p) { controls(p) }
        }
        router.post("/v1/profile/privacy") { request ->
            val body = request.body
            val p = profile(request.account)
            // Only the keys sent change; the others keep their values.
            synchronized(p) {
                if (body.has("privateSearch")) p.privateSearch = body.getBoolean("privateSearch")
                if (body.has("shareAvailability")) p.shareAvailability = body.getBoolean("shareAvailability")
                if (body.has("profileViewNotifications")) p.profileViewNotifications = body.getBoolean("profileViewNotifications")
                if (body.has("shareProfileVisits")) p.shareProfileVisits = body.getBoolean("shareProfileVisits")
                controls(p)
            }
        }
        router.get("/v1/profile/visits") { request ->
            val premium = hasActiveEntitlement(request.account)
            val p = profile(request.account)
            synchronized(p) {
                val since = Instant.now().minus(30, ChronoUnit.DAYS)
                p.visits.removeAll { it.isBefore(since) }
                // Who visited, and when, is a Premium detail; everyone sees the count.
                val views = JSONArray()
                if (premium) p.visits.sortedDescending().forEach { views.put(JSONObject().put("at", it.toString())) }
                JSONObject().put("premium", premium).put("incognito", p.incognito)
                    .put("total30d", p.visits.size).put("views", views)
            }
        }
        router.post("/v1/profile/incognito") { request ->
            val enabled = request.body.getBoolean("incognito")
            // Turning incognito on is a Premium feature; turning it off is always allowed.
            if (enabled && !hasActiveEntitlement(request.account)) fail(403, "premium_required")
            val p = profile(request.account)
            synchronized(p) { p.incognito = enabled }
            JSONObject().put("incognito", enabled)
        }
        router.get("/v1/profile/avatar") { request ->
            val p = profile(request.account)
            JSONObject().put("configured", synchronized(p) { p.avatar != null })
        }
        router.post("/v1/profile/avatar") { request ->
            val jpeg = runCatching { Base64.getDecoder().decode(request.body.getString("jpeg")) }.getOrNull()
                ?: fail(400, "invalid_avatar")
            if (jpeg.size > MAX_AVATAR_BYTES) fail(413, "avatar_too_large")
            if (jpegSize(jpeg) == null) fail(400, "invalid_avatar")
            val p = profile(request.account)
            synchronized(p) { p.avatar = jpeg }
            JSONObject().put("configured", true)
        }
        router.post("/v1/profile/avatar/verify") { request ->
            val p = profile(request.account)
            val jpeg = synchronized(p) { p.avatar }
            // Verified: a stored photo that is the thumbnail the app promises (at most 256 px a side).
            val size = jpeg?.let(::jpegSize)
            val verified = size != null && size.first <= AVATAR_SIDE && size.second <= AVATAR_SIDE
            JSONObject().put("configured", jpeg != null).put("verified", verified)
        }
        router.delete("/v1/profile/avatar") { request ->
            val p = profile(request.account)
            val had = synchronized(p) { (p.avatar != null).also { p.avatar = null } }
            JSONObject().put("configured", false).put("deleted", had)
        }
    }

    private fun controls(p: Profile) = JSONObject()
        .put("privateSearch", p.privateSearch)
        .put("shareAvailability", p.shareAvailability)
        .put("profileViewNotifications", p.profileViewNotifications)
        .put("shareProfileVisits", p.shareProfileVisits)

    /**
     * Width and height from a baseline or progressive JPEG's frame header, or null when the bytes
     * are not a complete JPEG (start and end markers, a frame header before the scan).
     */
    private fun jpegSize(b: ByteArray): Pair<Int, Int>? {
        fun u(i: Int) = b[i].toInt() and 0xFF
        if (b.size < 4 || u(0) != 0xFF || u(1) != 0xD8 || u(b.size - 2) != 0xFF || u(b.size - 1) != 0xD9) return null
        var i = 2
        while (i + 3 < b.size) {
            if (u(i) != 0xFF) return null
            val marker = u(i + 1)
            if (marker == 0xFF) { i++; continue }
            val length = (u(i + 2) shl 8) or u(i + 3)
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (i + 8 >= b.size) return null
                val height = (u(i + 5) shl 8) or u(i + 6)
                val width = (u(i + 7) shl 8) or u(i + 8)
                return if (width > 0 && height > 0) width to height else null
            }
            if (marker == 0xDA || length < 2) return null
            i += 2 + length
        }
        return null
    }

    private companion object {
        const val MAX_AVATAR_BYTES = 400 * 1024
        const val AVATAR_SIDE = 256
    }
}
