package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks GPS once for the current position and uploads it for the members who authorized this user
 * to see it; the server keeps it for 2 minutes. Busy is released on every outcome.
 */
suspend fun publishPosition(
    session: VoxeraApiGateway.Session,
    context: Context,
    busy: MutableState<Boolean>,
    locale: String,
    status: MutableState<String>,
    api: VoxeraApiGateway,
) {
    try {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            status.value = NativeFamilyLocationText.text(locale, "status_permission_denied")
            return
        }
        status.value = NativeFamilyLocationText.text(locale, "status_get_location")
        val manager = context.getSystemService(LocationManager::class.java)
        val location = manager?.let { currentLocation(context, it) }
        if (location == null) {
            status.value = NativeFamilyLocationText.text(locale, "status_no_location")
            return
        }
        val operation = withContext(Dispatchers.IO) {
            api.publishFamilyPosition(session.accessToken, location.latitude, location.longitude, location.accuracy)
        }
        status.value = errorText(operation, NativeFamilyLocationText.text(locale, "status_shared"))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        status.value = NativeFamilyLocationText.text(locale, "status_location_failed")
    } finally {
        busy.value = false
    }
}

private suspend fun currentLocation(context: Context, manager: LocationManager): Location? =
    suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        continuation.invokeOnCancellation(CancellationSignalCanceller(signal))
        LocationManagerCompat.getCurrentLocation(
            manager,
            LocationManager.GPS_PROVIDER,
            signal,
            ContextCompat.getMainExecutor(context),
            ContinuationLocationConsumer(continuation),
        )
    }
