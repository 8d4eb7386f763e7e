/*
 * Sends a wire string as text to the listed devices of one peer user, through a fresh
 * AegisV3EpochMessageCoordinator built on the context.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun sendWireToPeer(
    app: Context,
    active: VoxeraApiGateway.Session,
    peerUser: String,
    peerDevices: List<Int>,
    wire: String,
): NativeOperation<String> = AegisV3EpochMessageCoordinator(app).sendTextToRecipient(active, peerUser, peerDevices, wire)
