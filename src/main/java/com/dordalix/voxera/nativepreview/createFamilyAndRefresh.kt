/*
 * Creates a family group from the current groupName value on Dispatchers.IO, then reports the
 * outcome in status and clears busy on either outcome; only a successful operation reloads all
 * family state through refresh.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates the family group off the main thread, reports the result and reloads the family data on success.
suspend fun createFamilyAndRefresh(
  api: VoxeraApiGateway,
  session: VoxeraApiGateway.Session,
  groupName: MutableState<String>,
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
    // withContext suspends until the request returns, so the state writes below run back on the
    // caller's dispatcher.
    val operation = withContext(Dispatchers.IO) {
      createFamilyRequest(api, session, groupName)
    }
    // Status gets errorText's result for this operation, given the localized "ok" string for
    // locale.
    setStatus(status, errorText(operation, text(locale, "ok")))
    setBusy(busy, false)
    // A failure skips the reload, leaving the existing family state as it was.
    if (operation is NativeOperation.Success) {
      refresh(session, hasGroup, memberIds, memberNames, visiblePoints, activeGrants, api, locale, status, familyName, protectionTier, maxMembers, memberCount, guardian)
    }
}

private fun text(locale: String, key: String): String = NativeFamilyLocationText.text(locale, key)
