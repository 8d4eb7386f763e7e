package com.dordalix.voxera.nativepreview

/**
 * Record of one message: sender address, body text and receipt time.
 */
internal data class LocalSms(val address: String, val content: String, val receivedAt: Long)
