/*
 * Fetches the family overview using the active session's access token.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun familyDashboardResult(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
) = api.familyOverview(active.accessToken)
