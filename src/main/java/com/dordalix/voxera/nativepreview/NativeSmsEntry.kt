/*
 * Holds one SMS row's id, sender address, body, timestamp and type.
 */
package com.dordalix.voxera.nativepreview

internal data class NativeSmsEntry(val id: Long, val address: String, val body: String, val timestamp: Long, val type: Int)
