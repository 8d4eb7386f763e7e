/*
 * Part of the backend replacement: the group endpoints.
 */
package com.dordalix.voxera.backend

class GroupRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
