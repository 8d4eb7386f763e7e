package com.dordalix.voxera.nativepreview

/**
 * File-private record of one message: sender address, body text and receipt time.
 */
private data class LocalSms(val address: String, val content: String, val receivedAt: Long)
