/*
 * Joins a family with the current inviteCode value on Dispatchers.IO, then reports the outcome in
 * status and clears busy on either outcome; only a successful join reloads all family state
 * through refresh.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Joins a family group by invite code off the main thread, reports the result and reloads the family data on success.
suspend fun joinFamilyAndRefresh(
  api: VoxeraApiGateway,
  session: VoxeraApiGateway.Session,
  inviteCode: MutableState<String>,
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
  guardian: MutableState<Boolean>,
) {
    // The caller suspends here until the join request returns; the state writes below then run on
    // its own dispatcher.
    val operation = withContext(Dispatchers.IO) {
      joinFamilyRequest(api, session, inviteCode)
    }
    // Status receives errorText's result, given the localized "ok" text for locale.
    setStatus(status, errorText(operation, text(locale, "ok")))
    setBusy(busy, false)
    // On failure nothing is reloaded, so the previous family state stays as it was.
    if (operation is NativeOperation.Success) {
      refresh(session, hasGroup, memberIds, memberNames, visiblePoints, activeGrants, api, locale, status, familyName, protectionTier, maxMembers, memberCount, guardian)
    }
}

private fun text(locale: String, key: String): String = NativeFamilyLocationText.text(locale, key)
