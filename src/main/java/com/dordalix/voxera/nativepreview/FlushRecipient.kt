/*
 * Flushes epoch messages for the recipient's user through a newly built message coordinator, whose
 * operation yields an Int.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

suspend fun flushRecipient(
    app: Context,
    s: VoxeraApiGateway.Session,
    current: ChatRecipient
): NativeOperation<Int> =
    AegisV3EpochMessageCoordinator(app).flushRecipient(
        s, current.user
    )
