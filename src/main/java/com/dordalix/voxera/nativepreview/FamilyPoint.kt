/*
 * Immutable record of one user's location fix, with accuracy and observation time.
 */
package com.dordalix.voxera.nativepreview

data class FamilyPoint(
    val userId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val observedAt: String,
)
