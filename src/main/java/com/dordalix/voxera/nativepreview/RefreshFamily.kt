package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reloads the family overview into the location screen's state: the group, the other members and
 * their names, the members this user has authorized, and the current positions shared with this
 * user. A failure only sets the status and keeps the previous data.
 */
suspend fun refresh(
    session: VoxeraApiGateway.Session,
    hasGroup: MutableState<Boolean>,
    memberIds: MutableState<List<String>>,
    memberNames: MutableState<Map<String, String>>,
    visiblePoints: MutableState<List<FamilyPoint>>,
    activeGrants: MutableState<List<String>>,
    api: VoxeraApiGateway,
    locale: String,
    status: MutableState<String>,
    familyName: MutableState<String>,
    protectionTier: MutableState<String>,
    maxMembers: MutableIntState,
    memberCount: MutableIntState,
    guardian: MutableState<Boolean>,
) {
    val operation = withContext(Dispatchers.IO) { api.familyOverview(session.accessToken) }
    if (operation !is NativeOperation.Success) {
        status.value = errorText(operation, "")
        return
    }
    val body = operation.value
    val group = body.optJSONObject("group")
    if (group == null) {
        hasGroup.value = false
        memberIds.value = emptyList()
        memberNames.value = emptyMap()
        visiblePoints.value = emptyList()
        activeGrants.value = emptyList()
        familyName.value = ""
        protectionTier.value = ""
        maxMembers.intValue = 0
        memberCount.intValue = 0
        guardian.value = false
        status.value = NativeFamilyLocationText.text(locale, "status_no_group")
        return
    }
    // Only the step into a group announces it; a later refresh keeps the last action's status.
    if (!hasGroup.value) status.value = NativeFamilyLocationText.text(locale, "status_connected")
    hasGroup.value = true
    val members = objects(body, "members")
    memberIds.value = members.map { it.optString("userId") }.filter { it.isNotBlank() && it != session.userId }
    memberNames.value = members.associate { it.optString("userId") to it.optString("name").take(100) }
    visiblePoints.value = objects(body, "points").mapNotNull { point ->
        val latitude = point.optDouble("lat")
        val longitude = point.optDouble("lng")
        if (latitude.isNaN() || longitude.isNaN()) return@mapNotNull null
        FamilyPoint(point.optString("userId"), latitude, longitude, point.optDouble("accuracy", 0.0), point.optString("observedAt").take(45))
    }
    activeGrants.value = body.optJSONArray("grants")?.let { grants -> (0 until grants.length()).map { grants.optString(it) } }.orEmpty()
    familyName.value = group.optString("name").take(60)
    protectionTier.value = group.optString("protectionTier")
    maxMembers.intValue = group.optInt("maxMembers", 0)
    memberCount.intValue = group.optInt("memberCount", members.size)
    guardian.value = group.optBoolean("guardian", false)
}

private fun objects(body: JSONObject, key: String): List<JSONObject> =
    body.optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
