/*
 * Sends a family SOS request and turns the result into a status message stored in Compose state.
 * On success it drops the pending SOS record for this user and client, then reports accepted
 * notifications. Rejection or unavailability shows the gateway's reason, and the busy flag is then
 * cleared.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun sendFamilySos(
    pendingSosRequests: NativeSosPendingRequestStore,
    active: VoxeraApiGateway.Session,
    clientId: String,
    gateway: VoxeraApiGateway,
    familySosStatus: MutableState<String>,
    familySosBusy: MutableState<Boolean>
) {
    // The gateway call runs on the IO dispatcher, so the network request does not block the
    // caller's thread.
    val result: NativeOperation<JSONObject> = withContext(Dispatchers.IO) {
        gateway.requestFamilySos(active.accessToken, clientId, true)
    }
    val message = when (result) {
        is NativeOperation.Success -> {
            pendingSosRequests.clear(active.userId, clientId)
            val delivered = result.value.optInt("delivered", 0)
            val recipients = result.value.optInt("recipients", 0)
            // For example, delivered 2 and recipients 3 reads "aceptadas: 2 de 3". Missing keys
            // count as 0 and select the no-confirmation message.
            if (delivered > 0) {
                "SOS registrado. Notificaciones aceptadas: $delivered de $recipients. " +
                    "No garantiza lectura; llama a los contactos si necesitas ayuda."
            } else {
                "SOS registrado, pero no hay confirmación de notificaciones. " +
                    "Utiliza la llamada o SMS de emergencia."
            }
        }
        is NativeOperation.Rejected -> result.reason
        is NativeOperation.Unavailable -> result.reason
    }
    familySosStatus.value = message
    familySosBusy.value = false
}
