/*
 * Holds one Family tier's code, display label and member limit.
 */
package com.dordalix.voxera.nativepreview

internal data class NativeFamilyTierContract(
    val code: String,
    val label: String,
    val maxMembers: Int
)
