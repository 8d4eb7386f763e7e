/*
 * The host's part of running the app here, as a phone and its network would give it: the
 * Keystore stand-in, and the backend replacement with the API setting pointing every origin at it.
 */
package com.dordalix.voxera.host

import com.dordalix.voxera.backend.VoxeraBackend

object VoxeraHost {
    fun start(): VoxeraBackend {
        AndroidKeyStoreStandIn.install()
        return VoxeraBackend().also { System.setProperty("voxera.api.base", it.baseUrl) }
    }
}
