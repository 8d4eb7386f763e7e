/*
 * Grants one family member location access off the main thread, then reports the result in the
 * status state. It then clears the busy flag and reloads all family state through refresh, passing
 * the same state holders it received.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun nativeFamilyGrantJob(
	api: VoxeraApiGateway,
	session: VoxeraApiGateway.Session,
	member: String,
	locale: String,
	status: MutableState<String>,
	busy: MutableState<Boolean>,
	hasGroup: MutableState<Boolean>,
	memberIds: MutableState<List<String>>,
	memberNames: MutableState<Map<String, String>>,
	visiblePoints: MutableState<List<FamilyPoint>>,
	activeGrants: MutableState<List<String>>,
	familyName: MutableState<String>,
	protectionTier: MutableState<String>,
	maxMembers: MutableIntState,
	memberCount: MutableIntState,
	guardian: MutableState<Boolean>
) {
    // The network call runs on the IO dispatcher, and withContext returns to the caller's context
    // before any Compose state is written.
    val operation = withContext(Dispatchers.IO) {
        GrantFamilyLocationCall(api, session, member)()
    }
    // Success shows the localized grant message; any other result goes to errorText together with
    // the localized ok text.
    status.value = (operation as? NativeOperation.Success)?.let { t(locale, "grant_success") }
        ?: errorText(operation, t(locale, "ok"))
    // Busy is cleared before refresh starts, so the flag drops while the reload is still running.
    busy.value = false
    refresh(
		session,
		hasGroup,
		memberIds,
		memberNames,
		visiblePoints,
		activeGrants,
		api,
		locale,
		status,
		familyName,
		protectionTier,
		maxMembers,
		memberCount,
		guardian
	)
}

private fun t(locale: String, key: String): String = NativeFamilyLocationText.text(locale, key)
