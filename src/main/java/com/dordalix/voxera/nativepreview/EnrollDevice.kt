/*
 * Enrolls this device by building a new enrollment coordinator on the context and calling enroll
 * with the session and a fixed endpoint string.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun enrollDevice(
    app: Context,
    s: VoxeraApiGateway.Session
): NativeOperation<AegisV3EnrollmentCoordinator.Outcome> =
    AegisV3EnrollmentCoordinator(app).enroll(
        s, "https://api-edge.example"
    )
