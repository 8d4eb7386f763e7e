/*
 * Restores the stored session; any exception while restoring becomes a null result.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun restoreSession(app: Context): VoxeraApiGateway.Session? = runCatching {
    NativeSessionStore(app).restore("https://api-gateway.example")
}.getOrNull()
