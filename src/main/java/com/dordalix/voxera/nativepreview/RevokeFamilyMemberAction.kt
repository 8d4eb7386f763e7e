/*
 * Revokes one member's family-location access off the main thread, sets a status line, clears
 * busy, then calls refresh with all the family state. Apart from status and busy, the
 * constructor's state holders are only passed on to refresh.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RevokeFamilyMemberAction(private val api: VoxeraApiGateway, private val session: VoxeraApiGateway.Session, private val member: String, private val locale: String, private val status: MutableState<String>, private val busy: MutableState<Boolean>, private val hasGroup: MutableState<Boolean>, private val memberIds: MutableState<List<String>>, private val memberNames: MutableState<Map<String, String>>, private val visiblePoints: MutableState<List<FamilyPoint>>, private val activeGrants: MutableState<List<String>>, private val familyName: MutableState<String>, private val protectionTier: MutableState<String>, private val maxMembers: MutableIntState, private val memberCount: MutableIntState, private val guardian: MutableState<Boolean>) {
    suspend operator fun invoke() {
        // The gateway call runs on the IO dispatcher; the state writes after it resume on the
        // caller's context.
        val operation = withContext(Dispatchers.IO) { api.revokeFamilyLocation(session.accessToken, member) }
        status.value = errorText(operation, localizedText(locale, "ok"))
        busy.value = false
        // Runs after status and busy are set, with the same session, gateway and locale used for
        // the revoke.
        refresh(session, hasGroup, memberIds, memberNames, visiblePoints, activeGrants, api, locale, status, familyName, protectionTier, maxMembers, memberCount, guardian)
    }
}

private fun localizedText(locale: String, key: String): String = NativeFamilyLocationText.text(locale, key)
