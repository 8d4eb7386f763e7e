/*
 * Validates a v3 group roster received as JSON and reduces it to a SHA-256 fingerprint over
 * canonical text, so a later roster read can be compared with a stored revision and hash. Each
 * device identity key is brought to one encoded form before hashing, members and devices are
 * sorted, and v3GroupRosterUnchanged combines group lookup, revision check and fingerprint,
 * treating any parse or validation failure as a mismatch.
 */
package com.dordalix.voxera.nativepreview

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

internal fun canonicalV3GroupIdentity(encoded: String): String {
    // 43 URL-safe characters without padding is the length of 32 bytes in base64url; re-encoding
    // and comparing rejects strings whose last character carries nonzero spare bits, so one key
    // has one accepted spelling here. Other strings go to AegisV3Crypto.decodeCanonical with 32.
    val decoded = if (encoded.matches(Regex("^[A-Za-z0-9_-]{43}$"))) {
        Base64.getUrlDecoder().decode(encoded).also {
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(it) == encoded) {
                "v3_group_noncanonical_identity"
            }
        }
    } else AegisV3Crypto.decodeCanonical(encoded, 32)
    // The decoded bytes are zeroed in finally whether or not the length check passes.
    return try {
        require(decoded.size == 32) { "v3_group_identity_length" }
        AegisV3Crypto.encode(decoded)
    } finally { decoded.fill(0) }
}

internal fun v3GroupRosterFingerprint(group: JSONObject): String {
    val id = group.getString("id")
    val owner = group.getString("ownerId")
    // The regex checks only 36 characters of hex digits and hyphens, not where the hyphens sit.
    require(id.matches(Regex("^[0-9a-fA-F-]{36}$")) && owner.matches(Regex("^[0-9a-fA-F-]{36}$")))
    val members = group.getJSONArray("members")
    require(members.length() in 1..256)
    val lines = mutableListOf<String>()
    var ownerRole = false
    for (memberIndex in 0 until members.length()) {
        val member = members.getJSONObject(memberIndex)
        val userId = member.getString("userId")
        val role = member.getString("role")
        require(userId.matches(Regex("^[0-9a-fA-F-]{36}$")) && role in setOf("owner", "admin", "member"))
        if (userId == owner && role == "owner") ownerRole = true
        val devices = member.getJSONArray("devices")
        require(devices.length() <= 127)
        val deviceLines = mutableListOf<String>()
        for (deviceIndex in 0 until devices.length()) {
            val device = devices.getJSONObject(deviceIndex)
            val deviceId = device.getInt("deviceId")
            require(deviceId in 1..127)
            deviceLines += "$deviceId:${canonicalV3GroupIdentity(device.getString("identityKey"))}"
        }
        // Duplicates are compared by device id alone.
        require(deviceLines.map { it.substringBefore(':') }.distinct().size == deviceLines.size) { "v3_group_duplicate_devices" }
        // Sorting makes the hash independent of JSON order; it is string sorting, so "12:…" comes
        // before "3:…".
        lines += "$userId:$role:${deviceLines.sorted().joinToString(",")}"
    }
    // The owner must appear as a member with role "owner", and member lines are deduplicated by
    // the user id before the first ':'.
    require(ownerRole && lines.map { it.substringBefore(':') }.distinct().size == lines.size) {
        "v3_group_duplicate_members_or_owner"
    }
    // For example, "v3-group-roster|<id>|<owner>|<userId>:owner:1:<key>,2:<key>", with member
    // lines joined by '|'.
    val canonical = "v3-group-roster|$id|$owner|${lines.sorted().joinToString("|")}"
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    // Gives 64 lowercase hex characters.
    return digest.joinToString("") { "%02x".format(it) }
}

internal fun v3GroupById(body: JSONObject, groupId: String): JSONObject? {
    // Throws on a wrong protocol version or more than 100 groups; returns the first group whose id
    // matches, or null.
    require(body.getInt("protocolVersion") == 3)
    val groups = body.getJSONArray("groups")
    require(groups.length() <= 100)
    for (index in 0 until groups.length()) {
        val group = groups.getJSONObject(index)
        if (group.getString("id") == groupId) return group
    }
    return null
}

internal fun v3GroupRosterUnchanged(
    body: JSONObject,
    groupId: String,
    revision: Int,
    fingerprint: String,
): Boolean = runCatching {
    // runCatching turns a missing field or failed require into false, so the roster is never
    // reported unchanged after a parse error.
    val group = v3GroupById(body, groupId) ?: return@runCatching false
    group.getInt("revision") == revision && v3GroupRosterFingerprint(group) == fingerprint
}.getOrDefault(false)

/** Matches only when the frame devices equal the expected devices and the archived plaintext equals the reserved one. */
internal fun v3GroupConfirmationMatches(
    expectedDevices: List<Int>?,
    frameDevices: Set<Int>,
    archivedPlaintext: String?,
    reservedPlaintext: String,
): Boolean = expectedDevices != null &&
    frameDevices.isNotEmpty() &&
    frameDevices == expectedDevices.toSet() &&
    archivedPlaintext != null &&
    archivedPlaintext == reservedPlaintext
