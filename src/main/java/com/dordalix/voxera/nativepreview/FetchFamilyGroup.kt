package com.dordalix.voxera.nativepreview

/**
 * The family dashboard's overview request: the group with its tier and cap, and its members.
 */
internal suspend fun fetchFamilyGroup(gateway: VoxeraApiGateway, session: VoxeraApiGateway.Session) =
    familyDashboardResult(gateway, session)
