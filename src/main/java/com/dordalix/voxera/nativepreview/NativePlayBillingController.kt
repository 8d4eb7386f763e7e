/*
 * Connects to Google Play Billing for a single signed-in owner, publishes the eligible
 * subscription offers as Compose state, launches purchases, and sends purchase tokens to the
 * backend for verification before calling onVerified. Every public entry point and every
 * asynchronous callback re-checks validAccount, so results that arrive after close() or after the
 * session has switched to another user are dropped. connect() has to run first: its setup callback
 * restores existing subscriptions and then loads offers, and buy() needs a ready client. Purchases
 * from launched flows arrive in onPurchasesUpdated and go through the same verification path as
 * restored ones.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The class is its own PurchasesUpdatedListener, so the result of every billing flow launched on
 * client comes back to onPurchasesUpdated.
 */
class NativePlayBillingController(
    private val activity: Activity,
    private val ownerId: String,
    private val onStatus: (String) -> Unit,
    private val onVerified: () -> Unit,
) : PurchasesUpdatedListener {
    /**
     * With a SupervisorJob, one failed verification coroutine does not cancel the others. close()
     * cancels this job, which stops every verification still in flight.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Holds the offers sorted by plan order. They are assigned only on the UI thread and cleared
     * by close().
     */
    var offers by mutableStateOf<List<NativePlayOffer>>(emptyList())
        private set

    /**
     * Built from the application context. Pending purchases are enabled for one-time products, and
     * the service reconnects by itself.
     */
    private val client = BillingClient.newBuilder(activity.applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
        )
        .enableAutoServiceReconnection()
        .build()

    // Billing is only allowed in the original app, while the owner's session is active.
    private fun validAccount(): Boolean =
        !closed &&
        activity.packageName == ORIGINAL_PACKAGE &&
        NativeQaSession.value?.userId == ownerId

    /**
     * Moves to the UI thread and checks the account again there, so a message queued before
     * close() or before a session change is dropped.
     */
    private fun notice(message: String) {
        activity.runOnUiThread {
            if (validAccount()) onStatus(message)
        }
    }

    fun connect() {
        if (!validAccount()) {
            notice("Google Play solo permite compras desde Voxera original autenticada.")
            return
        }

        client.startConnection(
            object : BillingClientStateListener {
                // On OK, restoring starts before the offer query. Both calls are asynchronous, so
                // their results can arrive in either order.
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (!validAccount()) return
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        notice("Google Play no está disponible (código ${result.responseCode}).")
                        return
                    }
                    restoreExistingPurchases()
                    refreshOffers()
                }

                // Only reports the loss here; the user has to trigger a new query.
                override fun onBillingServiceDisconnected() {
                    notice("Conexión con Google Play interrumpida. Reintenta la consulta.")
                }
            },
        )
    }

    /**
     * Queries SUBS product details for every id in productIds.
     */
    private fun refreshOffers() {
        if (!validAccount()) return

        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        client.queryProductDetailsAsync(params) { result, response ->
            if (!validAccount()) return@queryProductDetailsAsync

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                notice("No se pudieron consultar las ofertas de Google Play.")
                return@queryProductDetailsAsync
            }

            // Keeps only PERSONAL_PRODUCT_ID offers whose basePlanId is whitelisted and that have
            // a pricing phase. The price comes from the last phase, so an offer with an
            // introductory phase followed by a recurring one shows the recurring price. Sorting
            // uses the list index, for example monthly (1) before annual (3).
            val resolved = response.productDetailsList
                .flatMap { product ->
                    if (product.productId != PERSONAL_PRODUCT_ID) {
                        emptyList()
                    } else {
                        product.subscriptionOfferDetails.orEmpty().mapNotNull { offer ->
                            val basePlanId = offer.basePlanId
                            if (basePlanId !in personalBasePlanOrder) return@mapNotNull null

                            val price = offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice
                                ?: return@mapNotNull null

                            NativePlayOffer(
                                productId = product.productId,
                                basePlanId = basePlanId,
                                title = product.title,
                                price = price,
                                description = product.description,
                            )
                        }
                    }
                }
                .sortedBy { personalBasePlanOrder.indexOf(it.basePlanId) }

            // offers is Compose state, so it is written on the UI thread after the account check.
            activity.runOnUiThread {
                if (!validAccount()) return@runOnUiThread
                offers = resolved
                if (resolved.isEmpty()) {
                    onStatus("Google Play no devuelve productos de suscripción elegibles.")
                }
            }
        }
    }

    /**
     * Unknown product or base plan ids return without any notice.
     */
    fun buy(productId: String, basePlanId: String) {
        if (
            !validAccount() ||
            productId !in productIds ||
            basePlanId !in personalBasePlanOrder
        ) {
            return
        }
        if (!client.isReady) {
            notice("Google Play está desconectado. Actualiza la pantalla.")
            return
        }

        // Details are fetched again because an offer token comes from ProductDetails, and
        // NativePlayOffer stores only ids and text.
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ),
            )
            .build()

        client.queryProductDetailsAsync(params) { result, response ->
            if (!validAccount()) return@queryProductDetailsAsync

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                notice("La oferta no pudo consultarse. No se inició ningún cobro.")
                return@queryProductDetailsAsync
            }

            // If a base plan has several offers, the first one Play lists is used.
            val product = response.productDetailsList.firstOrNull { it.productId == productId }
            val offer = product?.subscriptionOfferDetails?.firstOrNull {
                it.basePlanId == basePlanId
            }

            if (product == null || offer == null) {
                notice("Esta suscripción no está disponible para la cuenta de Google Play.")
                return@queryProductDetailsAsync
            }

            // accountHash requires ownerId to be 36 hex digits or hyphens, otherwise it throws.
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(offer.offerToken)
                            .build(),
                    ),
                )
                .setObfuscatedAccountId(accountHash(ownerId))
                .build()

            // launchBillingFlow needs the activity, so it runs on the UI thread, with the account
            // checked once more.
            activity.runOnUiThread {
                if (!validAccount()) return@runOnUiThread
                val launched = client.launchBillingFlow(activity, flowParams)
                if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
                    onStatus("Google Play no inició la compra (código ${launched.responseCode}).")
                }
            }
        }
    }

    /**
     * With OK and a null list, nothing is verified.
     */
    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        if (!validAccount()) return

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases.orEmpty().forEach { verifyPurchased(it) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                notice("No se realizó ningún cargo.")
            }
            else -> {
                notice("Google Play no confirmó la compra (código ${result.responseCode}).")
            }
        }
    }

    /**
     * Failed queries are ignored. On each connect, every returned subscription is sent for
     * verification again, which retries earlier unavailable checks.
     */
    private fun restoreExistingPurchases() {
        if (!validAccount()) return
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        ) { result, purchases ->
            if (!validAccount() || result.responseCode != BillingClient.BillingResponseCode.OK) {
                return@queryPurchasesAsync
            }
            purchases.forEach(::verifyPurchased)
        }
    }

    private fun verifyPurchased(purchase: Purchase) {
        if (!validAccount()) return
        // Skips purchases that contain none of productIds.
        if (purchase.products.none { it in productIds }) return

        // Only PURCHASED continues. PENDING shows a notice, and any other state is ignored without
        // a message.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> Unit
            Purchase.PurchaseState.PENDING -> {
                notice("Compra pendiente en Google Play; no se activan beneficios.")
                return
            }
            else -> return
        }

        val token = purchase.purchaseToken
        // Inclusive bounds: a token of 19 or 4097 characters is dropped without a notice.
        if (token.length !in 20..4096) return

        // Entitlements are only granted once the backend has checked the token with Google Play.
        scope.launch {
            // Reads the session again inside the coroutine because it may have changed since the
            // earlier check.
            val session = NativeQaSession.value ?: return@launch
            if (session.userId != ownerId) return@launch

            val result = VoxeraApiGateway("https://backend.example").verifyGooglePlayPurchase(
                session.accessToken,
                token,
            )
            when (result) {
                is NativeOperation.Success -> {
                    // optBoolean gives false when "active" is missing, so a reply without the
                    // field counts as not activated.
                    val active = (result.value as JSONObject).optBoolean("active")
                    if (active) {
                        notice("Compra validada por Google Play y Voxera.")
                        activity.runOnUiThread {
                            if (validAccount()) onVerified()
                        }
                    } else {
                        notice("El servidor no ha activado los beneficios de esta compra.")
                    }
                }
                is NativeOperation.Rejected -> {
                    notice("La compra no fue validada: ${result.reason}")
                }
                is NativeOperation.Unavailable -> {
                    // No retry is scheduled here. The token is sent again only on the next
                    // restoreExistingPurchases pass.
                    notice("Validación pendiente. Se reintentará al consultar compras.")
                }
            }
        }
    }

    /**
     * Setting closed first makes any callback that runs afterwards fail validAccount.
     */
    fun close() {
        closed = true
        offers = emptyList()
        job.cancel()
        client.endConnection()
    }

    /**
     * Never reset, so a closed controller can't be reconnected: connect() only reports the
     * refusal.
     */
    private var closed = false

    companion object {
        private const val ORIGINAL_PACKAGE = "com.dordalix.voxera"
        private const val PERSONAL_PRODUCT_ID = "voxera_personal_premium"
        private val productIds = listOf(PERSONAL_PRODUCT_ID)
        /**
         * Serves both as the allowed set of base plans and as the display order of offers.
         */
        private val personalBasePlanOrder = listOf("weekly", "monthly", "semiannual", "annual")
    }
}
