package com.dordalix.voxera.nativepreview

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/**
 * Firebase for this app: the default FirebaseApp made from the project's Firebase values, and the
 * registration of this installation's FCM token with Voxera.
 */
object NativePushRegistration {
    private const val API_ORIGIN = "https://edge-gateway.example"

    /** Null when the project's values are absent or another default app holds different ones. */
    fun ensureDefault(context: Context): FirebaseApp? {
        val expected = FirebaseOptions.fromResource(context) ?: return null
        val app = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: FirebaseApp.initializeApp(context, expected)
        val actual = app.options
        return app.takeIf {
            NativeFirebaseConfigPolicy.accepts(
                expected.applicationId, expected.apiKey, expected.projectId.orEmpty(), expected.gcmSenderId.orEmpty(),
                actual.applicationId, actual.apiKey, actual.projectId, actual.gcmSenderId,
            )
        }
    }

    fun register(context: Context, session: VoxeraApiGateway.Session): NativeOperation<*> =
        registerBlocking(context, session)

    /** Blocking: call it off the main thread. */
    fun registerBlocking(context: Context, session: VoxeraApiGateway.Session): NativeOperation<*> {
        ensureDefault(context.applicationContext)
            ?: return NativeOperation.Rejected("Firebase no está configurado en esta app.")
        val token = try {
            Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS)
        } catch (_: Exception) {
            return NativeOperation.Unavailable("No se pudo obtener el token de notificaciones.")
        }
        return VoxeraApiGateway(API_ORIGIN).registerPushInstallation(session.accessToken, token)
    }
}
