/*
 * Holds the id, media string and optional remote offer that describe one call launch.
 */
package com.dordalix.voxera.nativepreview

data class NativeCallLaunch(
    val id: String,
    val media: String,
    val remoteOffer: String? = null,
)
