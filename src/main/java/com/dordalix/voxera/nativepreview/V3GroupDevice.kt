/*
 * Pairs an integer device id with an identity string, as an immutable value.
 */
package com.dordalix.voxera.nativepreview

internal data class V3GroupDevice(val id: Int, val identity: String)
