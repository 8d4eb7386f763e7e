package com.dordalix.voxera.nativepreview

/**
 * Native identity whose verification state is reported by the server.
 *
 * Messages may only be exchanged for a non-blank Aegis v3 identity the server confirmed.
 */
data class VerifiedNativeIdentity(
    val userId: String,
    val deviceId: String,
    val aegisVersion: Int,
    val verificationConfirmedByServer: Boolean,
) {
    /**
     * All four checks must pass; a blank id, any version but 3, or missing server confirmation
     * blocks exchange.
     */
    val canExchangeMessages: Boolean
        get() = userId.isNotBlank() &&
            deviceId.isNotBlank() &&
            aegisVersion == 3 &&
            verificationConfirmedByServer
}
