/*
 * Part of the backend replacement: the aegis endpoints.
 */
package com.dordalix.voxera.backend

class AegisRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
