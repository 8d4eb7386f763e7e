/*
 * Immutable record of one family alert, with an optional number tail and a hang-up flag.
 */
package com.dordalix.voxera.nativepreview

internal data class FamilyAlert(
    val id: String,
    val who: String,
    val kind: String,
    val createdAt: String,
    val numberTail: String?,
    val canHangup: Boolean,
)
