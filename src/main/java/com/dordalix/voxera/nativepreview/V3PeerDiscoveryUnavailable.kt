/*
 * An IllegalStateException with a fixed message code that takes no constructor arguments.
 */
package com.dordalix.voxera.nativepreview

class V3PeerDiscoveryUnavailable : IllegalStateException("v3_peer_discovery_temporarily_unavailable")
