/*
 * Part of the backend replacement: the profile endpoints.
 */
package com.dordalix.voxera.backend

class ProfileRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
