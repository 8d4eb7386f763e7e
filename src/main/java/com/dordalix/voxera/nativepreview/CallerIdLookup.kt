package com.dordalix.voxera.nativepreview

private class CallerIdLookup(
    private val gateway: VoxeraApiGateway,
    private val session: VoxeraApiGateway.Session,
    private val query: String
) {
    /**
     * The access token is read from the session on every invocation, not when constructed.
     */
    suspend operator fun invoke() = gateway.lookupCallerId(session.accessToken, query)
}
