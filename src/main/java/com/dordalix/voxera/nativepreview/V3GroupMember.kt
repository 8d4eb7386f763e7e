/*
 * Describes one member by user id, role, optional name and list of devices.
 */
package com.dordalix.voxera.nativepreview

internal data class V3GroupMember(
    val userId: String,
    val role: String,
    val name: String?,
    val devices: List<V3GroupDevice>,
)
