/*
 * Part of the backend replacement: the security endpoints.
 */
package com.dordalix.voxera.backend

class SecurityRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
