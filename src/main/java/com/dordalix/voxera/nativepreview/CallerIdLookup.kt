package com.dordalix.voxera.nativepreview

internal class CallerIdLookup(
    private val gateway: VoxeraApiGateway,
    private val session: VoxeraApiGateway.Session,
    private val query: String
) {
    /**
     * The access token is read from the session on every invocation, not when constructed.
     */
    suspend operator fun invoke() = gateway.lookupCallerId(session.accessToken, query)
}

/** The caller-ID lookup of the call history's detail dialog (lookupNativeCall). */
internal suspend fun lookupCallResult(gateway: VoxeraApiGateway, session: VoxeraApiGateway.Session, query: String) =
    CallerIdLookup(gateway, session, query)()
