package com.dordalix.voxera.nativepreview

/**
 * Group membership state.
 *
 * Holds no keys, tokens, or encrypted group messages.
 */
internal data class V3Group(
    val id: String,
    val name: String,
    val revision: Int,
    val ownerId: String,
    val myRole: String,
    val members: List<V3GroupMember>,
)
