/*
 * Renders the user's subscription state as reported by the Voxera backend and, when the backend
 * allows it for this exact package, lists Play purchase offers through
 * NativePlayBillingController. The current NativeQaSession drives three effects: one loads the
 * purchase configuration, one connects the controller once purchases are ready, and one fetches
 * the entitlement whenever the access token or refreshCount changes. The controller's callbacks
 * write purchaseStatus and bump refreshCount, so a purchase event triggers a fresh entitlement
 * fetch. Both network calls run on Dispatchers.IO, and their results are dropped if the signed-in
 * user changed while they ran.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeBillingScreen() {
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    // Local helpers that bind every text lookup to the locale read at this composition.
    fun t(key: String) = NativeBillingText.text(locale, key)
    fun f(key: String, vararg values: Pair<String, String>) = NativeBillingText.format(locale, key, *values)
    val qaSession = NativeQaSession.value
    val gateway = remember { VoxeraApiGateway("https://billing-gateway.example") }
    val status = remember { mutableStateOf("Consulta tu suscripción con Voxera.") }
    val product = remember { mutableStateOf<String?>(null) }
    val tier = remember { mutableStateOf<String?>(null) }
    val expiry = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val purchaseReady = remember { mutableStateOf(false) }
    val purchaseStatus = remember { mutableStateOf("Las nuevas compras dependen de Google Play y de la validación de Voxera.") }
    // Only used as an effect key: each increment restarts the entitlement effect below.
    val refreshCount = remember { mutableIntStateOf(0) }
    // Rebuilt only when the activity or user changes; it stays null without an Activity context or
    // a session, which also hides the offers section.
    val controller = remember(activity, qaSession?.userId) {
        if (activity == null || qaSession == null) null else NativePlayBillingController(activity, qaSession.userId, { purchaseStatus.value = it }, { refreshCount.intValue++ })
    }
    // Closes the previous controller when the key changes or the screen leaves composition.
    DisposableEffect(controller) { onDispose { controller?.close() } }
    // Resets everything first so a previous user's plan or purchase readiness is never shown while
    // the new config loads.
    LaunchedEffect(qaSession?.userId, qaSession?.accessToken) {
        purchaseReady.value = false
        active.value = false
        product.value = null
        tier.value = null
        expiry.value = null
        val session = qaSession ?: return@LaunchedEffect
        val outcome = withContext(Dispatchers.IO) { gateway.billingPurchaseConfig(session.accessToken) }
        val currentSession = NativeQaSession.value
        // Compares against the session current at completion, not the captured one, so a late
        // reply for a user who has since signed out or switched is discarded.
        if (currentSession?.userId != session.userId) return@LaunchedEffect
        // Purchases are offered only when the backend enables them for this exact installed package.
        purchaseReady.value = outcome is NativeOperation.Success &&
            outcome.value.optBoolean("enabled") &&
            outcome.value.optString("packageName") == context.packageName &&
            context.packageName == "com.dordalix.voxera"
        // When purchases are ready this message is left alone and later updated by the
        // controller's callback instead.
        if (!purchaseReady.value) {
            purchaseStatus.value = "No hay compras disponibles en esta instalación. El plan vigente puede consultarse y gestionarse en Google Play."
        }
    }
    // Keyed on the controller too, so a controller rebuilt for a new user connects again while
    // purchases stay enabled.
    LaunchedEffect(purchaseReady.value, controller) { if (purchaseReady.value) controller?.connect() }
    LaunchedEffect(qaSession?.accessToken, refreshCount.intValue) {
        val session = qaSession ?: return@LaunchedEffect
        loading.value = true
        val outcome = withContext(Dispatchers.IO) { gateway.billingEntitlement(session.accessToken) }
        val currentSession = NativeQaSession.value
        // On a user mismatch nothing is written, but loading is still cleared below.
        if (currentSession?.userId == session.userId) when (outcome) {
            is NativeOperation.Success -> {
                active.value = outcome.value.optBoolean("active")
                // org.json's optString yields "" for a missing key and the text "null" for a JSON
                // null, so both are mapped to Kotlin null; for example, {"productId": null} leaves
                // product unset and hides its line.
                product.value = outcome.value.optString("productId").takeUnless { it.isBlank() || it == "null" }
                tier.value = outcome.value.optString("basePlanId").takeUnless { it.isBlank() || it == "null" }
                expiry.value = outcome.value.optString("expiresAt").takeUnless { it.isBlank() || it == "null" }
                status.value = if (active.value) "Suscripción activa, confirmada por Voxera." else "Plan gratuito: sin suscripción activa."
            }
            is NativeOperation.Unavailable -> status.value = outcome.reason
            is NativeOperation.Rejected -> status.value = outcome.reason
        }
        loading.value = false
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t("title"), style = MaterialTheme.typography.titleLarge)
        Text(NativeBillingText.screenStatus(locale, status.value))
        if (qaSession == null) {
            Text(t("login_required"))
        } else {
            // Product, plan and expiry lines appear only for an active subscription.
            if (active.value) {
                product.value?.let { Text(f("product", "value" to it)) }
                tier.value?.let { Text(f("plan", "value" to it)) }
                expiry.value?.let { Text(f("expiry", "value" to it)) }
            }
            // Bumping the counter restarts the entitlement effect; the button is disabled and
            // relabelled while a fetch is in progress.
            Button(onClick = { refreshCount.intValue += 1 }, enabled = !loading.value) { Text(t(if (loading.value) "consulting" else "refresh")) }
            if (purchaseReady.value && controller != null) {
                HorizontalDivider()
                Text(t("official_offers"), style = MaterialTheme.typography.titleMedium)
                Text(NativeBillingText.purchaseStatus(locale, purchaseStatus.value), style = MaterialTheme.typography.bodySmall)
                // One card per offer the controller holds; buy receives the offer's productId and
                // basePlanId.
                controller.offers.forEach { offer ->
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(offer.title, style = MaterialTheme.typography.titleMedium)
                            Text(offer.description)
                            Text(f("mode", "value" to billingBasePlanLabel(offer.basePlanId)))
                            Text(f("recurring_price", "value" to offer.price))
                            Text(t("price_notice"), style = MaterialTheme.typography.bodySmall)
                            Button(onClick = { controller.buy(offer.productId, offer.basePlanId) }) { Text(t("choose_play")) }
                        }
                    }
                }
            } else {
                Text(NativeBillingText.purchaseStatus(locale, purchaseStatus.value), style = MaterialTheme.typography.bodySmall)
            }
            // Opens the Play subscriptions page with ACTION_VIEW; if no app can handle it, the
            // failure is shown in the main status line instead of crashing.
            OutlinedButton(onClick = { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))) } catch (e: ActivityNotFoundException) { status.value = "No se encontró una aplicación para abrir Google Play." } }) { Text(t("manage_play")) }
            // Shown to every signed-in user, whether or not purchases are offered.
            Text(t("local_unlock_notice"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
