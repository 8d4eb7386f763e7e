/*
 * Part of the backend replacement: the group endpoints. Groups hold only their roster (members,
 * roles, the devices with registered identity keys); group messages are end-to-end encrypted by
 * the app and fanned out per member through the Aegis message relay (sendV3CommittedBatch).
 */
package com.dordalix.voxera.backend

import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class GroupRoutes(private val backend: VoxeraBackend) {
    private class Group(val id: String, var name: String, val ownerId: String) {
        var revision = 1
        /** userId → role ("owner", "admin" or "member"), in joining order. */
        val members = LinkedHashMap<String, String>()
    }

    private val groups = LinkedHashMap<String, Group>()
    /** Invite code → group id and expiry; a code is used once and is valid for 24 h. */
    private val invites = HashMap<String, Pair<String, Long>>()
    private val random = SecureRandom()

    fun register(router: Router) {
        router.get("/v1/aegis/v3/groups") { request ->
            synchronized(this) {
                val mine = groups.values.filter { request.account.userId in it.members }
                JSONObject().put("protocolVersion", 3).put("groups", JSONArray(mine.map { json(it, request.account.userId) }))
            }
        }
        router.post("/v1/aegis/v3/groups") { request ->
            val name = name(request.body)
            synchronized(this) {
                val userId = request.account.userId
                if (groups.values.count { userId in it.members } >= 100) fail(409, "v3_group_limit")
                val group = Group(UUID.randomUUID().toString(), name, userId)
                group.members[userId] = "owner"
                groups[group.id] = group
                envelope(group, userId)
            }
        }
        router.post("/v1/aegis/v3/groups/join") { request ->
            val code = request.body.getString("code")
            if (!code.matches(CODE)) fail(400, "v3_group_invalid_code")
            synchronized(this) {
                val userId = request.account.userId
                val group = invites.remove(code)?.takeIf { it.second > System.currentTimeMillis() }?.first?.let(groups::get)
                    ?: fail(404, "v3_group_invite_not_found")
                if (userId !in group.members) {
                    if (group.members.size >= 256) fail(409, "v3_group_full")
                    group.members[userId] = "member"
                    group.revision++
                }
                envelope(group, userId)
            }
        }
        router.post("/v1/aegis/v3/groups/{id}/rename") { request ->
            val name = name(request.body)
            val expected = request.body.getInt("expectedRevision")
            synchronized(this) {
                val group = managed(request)
                // A rename made against an older roster is refused; the caller must reload first.
                if (group.revision != expected) fail(409, "v3_group_revision_conflict")
                group.name = name
                group.revision++
                envelope(group, request.account.userId)
            }
        }
        router.post("/v1/aegis/v3/groups/{id}/invite") { request ->
            synchronized(this) {
                val group = managed(request)
                var code: String
                do { code = String(CharArray(12) { ALPHABET[random.nextInt(ALPHABET.length)] }) } while (code in invites)
                invites[code] = group.id to System.currentTimeMillis() + 24 * 3600_000L
                JSONObject().put("code", code).put("groupId", group.id)
            }
        }
        router.delete("/v1/aegis/v3/groups/{id}/members/{userId}") { request ->
            synchronized(this) {
                val caller = request.account.userId
                val target = request.params.getValue("userId")
                val group = member(request)
                val role = group.members[target] ?: fail(404, "v3_group_member_not_found")
                when {
                    // Removing oneself is leaving; the owner cannot leave the group.
                    target == caller -> if (role == "owner") fail(409, "v3_group_owner_cannot_leave")
                    group.members.getValue(caller) !in setOf("owner", "admin") -> fail(403, "v3_group_forbidden")
                    role == "owner" || (role == "admin" && group.members.getValue(caller) != "owner") -> fail(403, "v3_group_forbidden")
                }
                group.members.remove(target)
                group.revision++
                JSONObject().put("protocolVersion", 3).put("removed", target).put("revision", group.revision)
            }
        }
    }

    private fun name(body: JSONObject): String =
        body.getString("name").trim().takeIf { it.length in 1..80 } ?: fail(400, "v3_group_invalid_name")

    private fun member(request: Request): Group {
        val group = groups[request.params.getValue("id")] ?: fail(404, "v3_group_not_found")
        if (request.account.userId !in group.members) fail(404, "v3_group_not_found")
        return group
    }

    /** A group the caller may rename, invite to and remove from: owner or admin. */
    private fun managed(request: Request): Group =
        member(request).also { if (it.members[request.account.userId] !in setOf("owner", "admin")) fail(403, "v3_group_forbidden") }

    private fun envelope(group: Group, viewer: String) = JSONObject().put("protocolVersion", 3).put("group", json(group, viewer))

    private fun json(group: Group, viewer: String): JSONObject = JSONObject()
        .put("id", group.id)
        .put("name", group.name)
        .put("revision", group.revision)
        .put("ownerId", group.ownerId)
        .put("myRole", group.members.getValue(viewer))
        .put("members", JSONArray(group.members.map { (userId, role) ->
            JSONObject().put("userId", userId).put("role", role).put("devices", devices(userId))
        }))

    /** The member's devices that have registered Aegis V3 identity keys. */
    private fun devices(userId: String): JSONArray = JSONArray(AegisState.of(backend).activeDevices(userId).map { (deviceId, key) ->
        JSONObject().put("deviceId", deviceId).put("identityKey", key)
    })

    private companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"
        val CODE = Regex("^[A-Z2-9]{12}$")
    }
}
