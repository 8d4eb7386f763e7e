/*
 * Sends outgoing text to a recipient through the epoch message coordinator, passing the ids of all
 * the recipient's devices.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun sendOutgoingToRecipient(context: Context, session: VoxeraApiGateway.Session, peer: ChatRecipient, outgoing: String): NativeOperation<String> =
    AegisV3EpochMessageCoordinator(context).sendTextToRecipient(session, peer.user, peer.devices.map { it.id }, outgoing)
