/*
 * Holds one emergency recipient's normalized phone, display name and confirmation flag.
 */
package com.dordalix.voxera.nativepreview

data class NativeEmergencyRecipient(
    val normalizedPhone: String,
    val displayName: String,
    val explicitlyConfirmed: Boolean,
)
