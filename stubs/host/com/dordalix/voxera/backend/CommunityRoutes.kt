/*
 * Part of the backend replacement: the community endpoints.
 */
package com.dordalix.voxera.backend

class CommunityRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
