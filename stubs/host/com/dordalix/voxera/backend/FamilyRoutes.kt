/*
 * Part of the backend replacement: the family endpoints (groups with their tiers and invite codes,
 * 30-minute location grants and 2-minute positions, alerts with guardian visibility, hang-up
 * requests, SOS and 24-hour statuses), over in-memory state. It has no push service: the pushes a
 * server would hand to FCM are kept in `pushes`, and a recipient counts as delivered when one of
 * its devices has registered a push token.
 */
package com.dordalix.voxera.backend

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FamilyRoutes(private val backend: VoxeraBackend) {
    class Family(val id: String, val name: String, val guardianId: String, var tier: String = "basic") {
        val members = LinkedHashSet<String>()
    }
    class Position(val lat: Double, val lng: Double, val accuracy: Double, val observedAt: Instant)
    class Alert(
        val id: String, val familyId: String, val memberId: String, val kind: String, val numberTail: String?,
        val createdAt: Instant, val clientId: String? = null,
    ) { var handledAt: Instant? = null }
    class Status(val id: String, val familyId: String, val authorId: String, val body: String, val createdAt: Instant)

    private val families = HashMap<String, Family>()
    private val familyOf = HashMap<String, Family>()
    private val invites = HashMap<String, String>() // code -> family id, single use
    private val grants = HashMap<Pair<String, String>, Instant>() // (owner, viewer) -> expiry
    private val positions = HashMap<String, Position>()
    private val alerts = ArrayList<Alert>()
    private val statuses = ArrayList<Status>()
    /** The pushes a server would send: (device push token, data). */
    val pushes = ArrayList<Pair<String, JSONObject>>()
    private val random = SecureRandom()

    fun register(router: Router) {
        router.get("/v1/family") { locked { overview(it.account.userId) } }
        router.post("/v1/family") { request -> locked {
            val user = request.account.userId
            val name = request.body.optString("name").trim()
            if (name.length !in 1..60) fail(400, "invalid_name")
            if (familyOf[user] != null) fail(409, "already_in_family")
            val family = Family(UUID.randomUUID().toString(), name, user)
            family.members += user
            families[family.id] = family
            familyOf[user] = family
            overview(user)
        } }
        router.post("/v1/family/join") { request -> locked {
            val user = request.account.userId
            val code = request.body.optString("code").trim().uppercase()
            if (familyOf[user] != null) fail(409, "already_in_family")
            val family = invites[code]?.let(families::get) ?: fail(404, "invalid_invite")
            if (family.members.size >= maxMembers(family)) fail(409, "family_full")
            invites.remove(code)
            family.members += user
            familyOf[user] = family
            overview(user)
        } }
        router.post("/v1/family/invite") { request -> locked {
            val family = familyOf(request)
            if (family.members.size >= maxMembers(family)) fail(409, "family_full")
            val code = (1..10).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            invites[code] = family.id
            JSONObject().put("code", code)
        } }
        router.post("/v1/family/location/grants") { request -> locked {
            val family = familyOf(request)
            val user = request.account.userId
            val member = request.body.optString("memberId")
            if (member == user || member !in family.members) fail(404, "member_not_found")
            val expiresAt = now().plus(GRANT)
            grants[user to member] = expiresAt
            JSONObject().put("memberId", member).put("expiresAt", expiresAt.toString())
        } }
        router.delete("/v1/family/location/grants/{member}") { request -> locked {
            val revoked = grants.remove(request.account.userId to request.params.getValue("member")) != null
            JSONObject().put("revoked", revoked)
        } }
        router.post("/v1/family/location") { request -> locked {
            familyOf(request)
            val lat = request.body.getDouble("lat")
            val lng = request.body.getDouble("lng")
            val accuracy = request.body.optDouble("accuracy", 0.0)
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0 || accuracy.isNaN() || accuracy < 0) fail(400, "invalid_position")
            val observedAt = now()
            positions[request.account.userId] = Position(lat, lng, accuracy, observedAt)
            val viewers = activeGrants(request.account.userId)
            JSONObject().put("sharedWith", viewers.size).put("expiresAt", observedAt.plus(POSITION).toString())
        } }
        router.get("/v1/family/alerts") { request -> locked {
            val user = request.account.userId
            val family = familyOf[user] ?: return@locked JSONObject().put("alerts", JSONArray())
            val guardian = family.guardianId == user
            // Only the guardian sees the other members' alerts; everyone sees their own.
            val visible = alerts.filter { it.familyId == family.id && (guardian || it.memberId == user) }
                .sortedByDescending { it.createdAt }.take(50)
            JSONObject().put("alerts", JSONArray(visible.map { alertJson(it, user, guardian) }))
        } }
        router.post("/v1/family/alerts") { request -> locked {
            val user = request.account.userId
            val kind = request.body.optString("kind")
            val tail = request.body.optString("numberTail")
            if (kind !in REPORTED_KINDS || !tail.matches(Regex("^[0-9]{2,4}$"))) fail(400, "invalid_alert")
            val family = familyOf[user]
            if (!request.body.optBoolean("share", false) || family == null) return@locked JSONObject().put("shared", false)
            val alert = Alert(UUID.randomUUID().toString(), family.id, user, kind, tail, now())
            alerts += alert
            push(listOf(family.guardianId) - user, JSONObject().put("t", "family_alert").put("alertId", alert.id))
            JSONObject().put("shared", true).put("id", alert.id)
        } }
        router.post("/v1/family/alerts/{id}/hangup") { request -> locked {
            val family = familyOf(request)
            val user = request.account.userId
            val alert = alerts.firstOrNull { it.id == request.params.getValue("id") && it.familyId == family.id }
                ?: fail(404, "alert_not_found")
            if (family.guardianId != user) fail(403, "guardian_required")
            if (alert.memberId == user) fail(400, "own_alert")
            if (!callActive(alert)) fail(409, "alert_expired")
            if (alert.handledAt == null) alert.handledAt = now()
            val delivered = push(listOf(alert.memberId), JSONObject().put("t", "family_hangup").put("alertId", alert.id))
            JSONObject().put("recipients", 1).put("delivered", delivered)
        } }
        router.post("/v1/family/sos") { request -> locked {
            val user = request.account.userId
            val clientId = request.body.optString("clientId")
            if (!request.body.optBoolean("consent", false)) fail(400, "consent_required")
            if (!clientId.matches(UUID_SHAPE)) fail(400, "invalid_client_id")
            val family = familyOf(request)
            val recipients = family.members - user
            // The same clientId from the same member is one SOS: it is recorded and pushed once.
            val existing = alerts.firstOrNull { it.memberId == user && it.clientId == clientId }
            val alert = existing ?: Alert(UUID.randomUUID().toString(), family.id, user, "sos", null, now(), clientId).also { alerts += it }
            val delivered = if (existing != null) recipients.count(::hasPushToken)
                else push(recipients, JSONObject().put("t", "family_sos").put("alertId", alert.id))
            JSONObject().put("id", alert.id).put("recipients", recipients.size).put("delivered", delivered)
        } }
        router.get("/v1/family/statuses") { request -> locked {
            val family = familyOf(request)
            val user = request.account.userId
            val cutoff = now().minus(STATUS)
            val posts = statuses.filter { it.familyId == family.id && it.createdAt.isAfter(cutoff) }
                .sortedByDescending { it.createdAt }
                .map {
                    JSONObject().put("id", it.id).put("authorId", it.authorId).put("body", it.body)
                        .put("own", it.authorId == user).put("createdAt", it.createdAt.toString())
                        .put("expiresAt", it.createdAt.plus(STATUS).toString())
                }
            JSONObject().put("posts", JSONArray(posts))
        } }
        router.post("/v1/family/statuses") { request -> locked {
            val family = familyOf(request)
            if (!request.body.optBoolean("consent", false)) fail(400, "consent_required")
            val body = request.body.optString("body").trim()
            if (body.length !in 2..500) fail(400, "invalid_body")
            val status = Status(UUID.randomUUID().toString(), family.id, request.account.userId, body, now())
            statuses += status
            JSONObject().put("id", status.id).put("expiresAt", status.createdAt.plus(STATUS).toString())
        } }
        router.delete("/v1/family/statuses/{id}") { request -> locked {
            val status = statuses.firstOrNull { it.id == request.params.getValue("id") } ?: fail(404, "status_not_found")
            if (status.authorId != request.account.userId) fail(403, "not_owner")
            statuses.remove(status)
            JSONObject().put("deleted", true)
        } }
    }

    private fun <T> locked(block: () -> T): T = synchronized(this, block)

    private fun now(): Instant = Instant.now()

    private fun familyOf(request: Request): Family = familyOf[request.account.userId] ?: fail(409, "no_family")

    private fun maxMembers(family: Family): Int = TIERS.getValue(family.tier)

    /** The members the owner has authorized, now, to see the owner's position. */
    private fun activeGrants(owner: String): List<String> {
        val now = now()
        grants.entries.removeIf { !it.value.isAfter(now) }
        return grants.keys.filter { it.first == owner }.map { it.second }
    }

    private fun overview(user: String): JSONObject {
        val family = familyOf[user] ?: return JSONObject().put("group", JSONObject.NULL)
        val now = now()
        val members = family.members.map { id ->
            JSONObject().put("userId", id).put("name", nameOf(id))
                .put("role", if (id == family.guardianId) "guardian" else "member")
        }
        // A position is shown only to the members its owner has authorized, and only while fresh.
        val points = family.members.filter { it != user && user in activeGrants(it) }.mapNotNull { id ->
            positions[id]?.takeIf { it.observedAt.plus(POSITION).isAfter(now) }?.let {
                JSONObject().put("userId", id).put("lat", it.lat).put("lng", it.lng)
                    .put("accuracy", it.accuracy).put("observedAt", it.observedAt.toString())
            }
        }
        return JSONObject()
            .put("group", JSONObject().put("id", family.id).put("name", family.name)
                .put("protectionTier", family.tier).put("maxMembers", maxMembers(family))
                .put("memberCount", family.members.size).put("guardian", family.guardianId == user))
            .put("members", JSONArray(members))
            .put("grants", JSONArray(activeGrants(user).filter { it in family.members }))
            .put("points", JSONArray(points))
    }

    private fun nameOf(userId: String): String =
        backend.accounts.byUserId(userId)?.phone?.let { "•••• " + it.takeLast(4) } ?: userId.take(8)

    private fun callActive(alert: Alert): Boolean =
        alert.kind in CALL_KINDS && Duration.between(alert.createdAt, now()) <= CALL_WINDOW

    private fun alertJson(alert: Alert, viewer: String, guardian: Boolean): JSONObject = JSONObject()
        .put("id", alert.id).put("memberId", alert.memberId).put("memberName", nameOf(alert.memberId))
        .put("kind", alert.kind).put("numberTail", alert.numberTail ?: JSONObject.NULL)
        .put("createdAt", alert.createdAt.toString()).put("callActive", callActive(alert))
        .put("handledAt", alert.handledAt?.toString() ?: JSONObject.NULL)
        .put("canHangup", guardian && alert.memberId != viewer && callActive(alert) && alert.handledAt == null)

    private fun hasPushToken(userId: String): Boolean =
        backend.accounts.byUserId(userId)?.devices?.values?.any { it.pushToken != null } == true

    /** Queues the push for every device of the users; returns how many users had a device to reach. */
    private fun push(users: Collection<String>, data: JSONObject): Int = users.count { user ->
        val tokens = backend.accounts.byUserId(user)?.devices?.values?.mapNotNull { it.pushToken }.orEmpty()
        tokens.forEach { pushes += it to data }
        tokens.isNotEmpty()
    }

    private companion object {
        val TIERS = mapOf("basic" to 4, "advanced" to 8, "maximum" to 12)
        val REPORTED_KINDS = setOf("unverified_call", "sms", "sms_link")
        val CALL_KINDS = setOf("unverified_call")
        val UUID_SHAPE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val GRANT: Duration = Duration.ofMinutes(30)
        val POSITION: Duration = Duration.ofMinutes(2)
        val STATUS: Duration = Duration.ofHours(24)
        val CALL_WINDOW: Duration = Duration.ofMinutes(10)
    }
}
