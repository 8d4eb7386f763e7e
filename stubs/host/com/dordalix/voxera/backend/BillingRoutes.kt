/*
 * Part of the backend replacement: the billing endpoints.
 */
package com.dordalix.voxera.backend

class BillingRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
