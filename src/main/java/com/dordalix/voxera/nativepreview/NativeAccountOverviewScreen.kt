/*
 * Account screen that shows the signed-in user's phone number and subscription plan, with buttons
 * that hand navigation to the caller's callbacks. The session comes from NativeQaSession, and
 * without one the auth screen is drawn instead. The phone number is read from Firebase Auth
 * through the app returned by NativePushRegistration.ensureDefault. The plan comes from a billing
 * entitlement request run on the IO dispatcher, and readableVoxeraPlan turns it into a Spanish
 * label. A local flag can replace the whole screen with the auth screen plus a back button.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeAccountOverviewScreen(
    onPlan: () -> Unit,
    onAppearance: () -> Unit,
    onAvatar: () -> Unit,
    onPrivacy: () -> Unit
) {
    // With no session, the auth screen is drawn in place of this one and nothing below runs.
    val state = NativeQaSession.value ?: return NativeAuthScreen()
    val context = LocalContext.current
    // Keyed on userId, so the flag falls back to false once a different user signs in, and the
    // overview shows again after switching accounts.
    var forcedAuth by remember(state.userId) { mutableStateOf(false) }
    if (forcedAuth) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TextButton(onClick = { forcedAuth = false }) {
                Text("← Volver a mi cuenta", color = IosGreen)
            }
            // The weight gives the auth screen all the height left below the back button.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                NativeAuthScreen()
            }
        }
        return
    }
    // Remembered without a key, so one gateway serves the screen for as long as it stays in
    // composition.
    val gateway = remember { VoxeraApiGateway("https://api-edge.example") }
    // Any exception or a null Firebase app yields null. The regex keeps only a plus sign followed
    // by 8 to 15 digits, the first non-zero: "+34600111222" passes, and anything else shows the
    // fallback text.
    val registeredPhone = remember(state.userId) {
        runCatching {
            val app = NativePushRegistration.ensureDefault(context.applicationContext)
            FirebaseAuth.getInstance(app ?: return@runCatching null).currentUser?.phoneNumber
        }.getOrNull()?.takeIf { it.matches(Regex("""^\+[1-9][0-9]{7,14}$""")) }
    }
    var plan by remember(state.userId) { mutableStateOf("Consultando tu plan...") }
    var loading by remember(state.userId) { mutableStateOf(true) }
    // The effect restarts whenever the user or the access token changes, which cancels the
    // previous request.
    LaunchedEffect(state.userId, state.accessToken) {
        loading = true
        val result = withContext(Dispatchers.IO) { gateway.billingEntitlement(state.accessToken) }
        // Drop the result if the signed-in user changed while the request was running.
        if (NativeQaSession.value?.userId != state.userId) return@LaunchedEffect
        // An inactive entitlement always reads as the free tier, whatever its productId holds.
        plan = when (result) {
            is NativeOperation.Success -> {
                val value = result.value
                if (!value.optBoolean("active", false)) "Basico (gratuito)"
                else readableVoxeraPlan(value.optString("productId", ""))
            }
            is NativeOperation.Rejected -> "No fue posible verificar el plan"
            is NativeOperation.Unavailable -> "Plan no disponible sin conexion"
        }
        loading = false
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Mi cuenta Voxera", style = MaterialTheme.typography.headlineSmall)
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Numero registrado", style = MaterialTheme.typography.labelLarge)
                Text(registeredPhone ?: "Numero no disponible en Firebase", style = MaterialTheme.typography.titleMedium)
                HorizontalDivider()
                Text("Mi plan", style = MaterialTheme.typography.labelLarge)
                // While the request runs, the bar sits above the placeholder text.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(plan, style = MaterialTheme.typography.titleMedium)
            }
        }
        Button(onClick = onPlan, modifier = Modifier.fillMaxWidth()) { Text("Ver o cambiar plan con Google Play") }
        OutlinedButton(onClick = onAvatar, modifier = Modifier.fillMaxWidth()) { Text("Mi avatar") }
        OutlinedButton(onClick = onAppearance, modifier = Modifier.fillMaxWidth()) { Text("Tono visual") }
        OutlinedButton(onClick = onPrivacy, modifier = Modifier.fillMaxWidth()) { Text("Privacidad y soporte") }
        // The flag only stays set while the same userId remains signed in.
        TextButton(onClick = { forcedAuth = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Ver inicio de sesion / Cambiar cuenta")
        }
    }
}

/**
 * The first matching keyword wins, so "premium_family_yearly" becomes "Voxera Family". An empty or
 * unrecognised productId falls through to the generic label.
 */
private fun readableVoxeraPlan(product: String): String = when {
    product.contains("business", ignoreCase = true) -> "Voxera Business"
    product.contains("family", ignoreCase = true) -> "Voxera Family"
    product.contains("premium", ignoreCase = true) -> "Premium Personal"
    else -> "Suscripcion activa"
}
