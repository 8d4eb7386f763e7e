/*
 * Every messaging call returns NativeOperation.Unavailable with a fixed reason; the verified
 * identity, conversation id and plaintext passed in are ignored, so callers must handle the
 * Unavailable branch rather than expect data or a sent message id.
 */
package com.dordalix.voxera.nativepreview

/**
 * Explicit fail-closed gateway: message content can be neither queried nor transmitted.
 */
class LockedNativeMessagingGateway : NativeMessagingGateway {
    override suspend fun conversations(identity: VerifiedNativeIdentity): NativeOperation<List<NativeConversationSummary>> =
        NativeOperation.Unavailable("Aegis V3 device binding and messaging contracts not connected")

    override suspend fun sendText(identity: VerifiedNativeIdentity, conversationId: String, plaintext: String): NativeOperation<String> =
        NativeOperation.Unavailable("Sending is disabled until verified Aegis V3 integration")
}
