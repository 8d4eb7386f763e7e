/*
 * Part of the backend replacement: the caller endpoints.
 */
package com.dordalix.voxera.backend

class CallerRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
