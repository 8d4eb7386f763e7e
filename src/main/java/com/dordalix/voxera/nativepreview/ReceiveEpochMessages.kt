/*
 * Receives epoch messages for the session from the given coordinator, as a list of strings.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun receiveEpochMessages(
    messenger: AegisV3EpochMessageCoordinator,
    s: VoxeraApiGateway.Session
): NativeOperation<List<String>> = messenger.receive(s)
