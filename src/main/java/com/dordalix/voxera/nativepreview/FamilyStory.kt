/*
 * Immutable record of a family story, with author, own flag and expiry time.
 */
package com.dordalix.voxera.nativepreview

internal data class FamilyStory(
    val id: String,
    val author: String,
    val content: String,
    val own: Boolean,
    val createdAt: String,
    val expiresAt: String,
)
