/*
 * Fetches the billing entitlement using the active session's access token.
 */
package com.dordalix.voxera.nativepreview

internal fun loadEntitlement(
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
) = api.billingEntitlement(active.accessToken)
