/*
 * Reloads the family view by passing every state holder, the gateway, the locale and the session
 * straight to refresh, with nothing read or changed here.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun nativeFamilyRefreshJob(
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
	guardian: MutableState<Boolean>
) {
    // Named arguments bind each holder to its own parameter, so a reorder of refresh's parameters
    // cannot silently swap same-typed states such as maxMembers and memberCount.
    refresh(
        session = session,
        hasGroup = hasGroup,
        memberIds = memberIds,
        memberNames = memberNames,
        visiblePoints = visiblePoints,
        activeGrants = activeGrants,
        api = api,
        locale = locale,
        status = status,
        familyName = familyName,
        protectionTier = protectionTier,
        maxMembers = maxMembers,
        memberCount = memberCount,
        guardian = guardian
    )
}
