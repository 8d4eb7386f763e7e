/*
 * Passes every argument, in the same order, straight to refreshPrivacyState and adds no logic of
 * its own, so any change to the status, loading, premium, incognito, visit, recent-list and
 * privacy-toggle holders can only come from that call.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reloadPrivacyState(
    session: VoxeraApiGateway.Session,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    api: VoxeraApiGateway,
    premium: MutableState<Boolean>,
    incognito: MutableState<Boolean>,
    visitCount: MutableIntState,
    recent: MutableState<List<String>>,
    privateSearch: MutableState<Boolean>,
    shareAvailability: MutableState<Boolean>,
    profileViewNotifications: MutableState<Boolean>,
    shareProfileVisits: MutableState<Boolean>
) {
    refreshPrivacyState(
        session,
        status,
        loading,
        api,
        premium,
        incognito,
        visitCount,
        recent,
        privateSearch,
        shareAvailability,
        profileViewNotifications,
        shareProfileVisits
    )
}
