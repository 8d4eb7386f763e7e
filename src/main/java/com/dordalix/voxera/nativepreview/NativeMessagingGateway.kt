package com.dordalix.voxera.nativepreview

/** Messaging operations performed on behalf of a verified identity. */
internal interface NativeMessagingGateway {
    suspend fun conversations(identity: VerifiedNativeIdentity): NativeOperation<List<NativeConversationSummary>>
    suspend fun sendText(identity: VerifiedNativeIdentity, conversationId: String, plaintext: String): NativeOperation<String>
}
