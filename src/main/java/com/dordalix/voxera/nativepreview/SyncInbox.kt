/*
 * Runs AegisV3BackgroundSync for this context and returns its NativeOperation result.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun Context.syncInbox(): NativeOperation<Int> {
    return AegisV3BackgroundSync.run(this)
}
