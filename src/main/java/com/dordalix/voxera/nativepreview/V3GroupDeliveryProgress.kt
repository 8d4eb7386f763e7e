/*
 * Holds two integer counts, remaining and confirmed, as an immutable value.
 */
package com.dordalix.voxera.nativepreview

data class V3GroupDeliveryProgress(
    val remaining: Int,
    val confirmed: Int,
)
