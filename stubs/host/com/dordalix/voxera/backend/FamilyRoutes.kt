/*
 * Part of the backend replacement: the family endpoints.
 */
package com.dordalix.voxera.backend

class FamilyRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
