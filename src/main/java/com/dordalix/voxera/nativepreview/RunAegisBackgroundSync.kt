/*
 * Runs background sync by delegating to AegisV3BackgroundSync, returning its count-valued
 * operation.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun runAegisBackgroundSync(app: Context): NativeOperation<Int> = AegisV3BackgroundSync.run(app)
