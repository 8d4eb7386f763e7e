package com.dordalix.voxera.nativepreview

// Plaintext of a received message, keyed by its queue id, with its receive time.
data class ArchivedIncoming(val queueId: String, val plaintext: ByteArray, val receivedAtMs: Long)
