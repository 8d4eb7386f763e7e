/*
 * Part of the backend replacement: the attachment endpoints.
 */
package com.dordalix.voxera.backend

class AttachmentRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
    }
}
