/*
 * Wraps the Play Billing client to load product details and owned purchases for maps and
 * subscriptions, and to launch purchases. update() opens the connection and, once setup succeeds,
 * starts two asynchronous chains. One chain reads the purchase history, then in-app purchases,
 * then subscription purchases; the other reads in-app product details, then subscription product
 * details. Each chain posts its results to the main thread before changing the shared purchase set
 * or details map, and ends by notifying the shop data loader or the change publisher. Purchase
 * flows report back through PurchasesUpdatedListenerImpl, which records and acknowledges purchases
 * and fires the single pending purchase watcher.
 */
package de.velviren.adfckarten.shop

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams

import de.velviren.adfckarten.App
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R

class ProductsManager (val context: Context){

    /**
     * Set only by the connection listener in update(). While it is true, update() does not
     * reconnect; it turns false again when the service disconnects.
     */
    private var connected = false
    /**
     * Describes one subscription plan. Both descriptions are built from string resources once,
     * when the manager is constructed, so they follow the locale in effect at that time.
     */
    class SubscriptionOption (
        val productId: String,
        val periodDescription: String,
        val paymentDescription: String
    )
    val weeklySubscriptionOption = SubscriptionOption(
        productId = "de.bvabikemedia.subscription.auto.weekly",
        periodDescription = context.getString(R.string.week),
        paymentDescription = context.getString(R.string.weekly_payment) + " " + context.getString(R.string.flatrate_cancellable)
    )
    val yearlySubscriptionOption = SubscriptionOption(
        productId = "de.bvabikemedia.subscription.auto.yearly",
        periodDescription = context.getString(R.string.year),
        paymentDescription = context.getString(R.string.yearly_payment) + " " + context.getString(R.string.flatrate_cancellable)
    )
    val generalSubscriptionOptions = listOf(
        yearlySubscriptionOption,
        weeklySubscriptionOption
    )
    /**
     * Product IDs in the same order as generalSubscriptionOptions, with yearly first.
     */
    val subscriptionProductIds: List<String> = generalSubscriptionOptions.map { it.productId }
    val availableSubscriptionOptions = generalSubscriptionOptions

    /**
     * Holds only purchases in PURCHASED state, with in-app and subscription purchases merged. It
     * is cleared only at the start of the in-app purchase query. purchases is a read-only
     * reference to this same set.
     */
    private val _purchases = mutableSetOf<Purchase>()
    val purchases: Set<Purchase> = _purchases
    /**
     * Keyed by product ID. It is filled by queryProducts and querySubscriptionProducts and read by
     * the price lookups and purchase().
     */
    private val productDetailsMap = HashMap<String, ProductDetails>()

    /**
     * Only logs the outcome of an acknowledgement. A purchase that is still unacknowledged is sent
     * again whenever handlePurchase next sees it, for example on a later queryPurchases.
     */
    private val acknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            val responseCode = billingResult?.responseCode
            if(responseCode != null && responseCode == BillingClient.BillingResponseCode.OK){
                Log.i("javaClass", "onAcknowledgePurchaseResponse: acknowledged")
            } else {
                Log.e("javaClass", "onAcknowledgePurchaseResponse: no billing result or status not OK")
            }
        }
    }

    /**
     * Starts a connection only when none is active. On successful setup it refreshes purchases and
     * loads details for the map product IDs in shopData. If setup returns any other code, nothing
     * is queried and connected stays false, so a later update() call tries again.
     */
    fun update(shopData: ShopData){
        if(!this.connected){
            billingClient.startConnection(object: BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        connected = true
                        queryPurchases()
                        queryProducts(shopData.mapDescriptions)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    connected = false
                }

            })
        }
    }

    /**
     * Returns the formatted display price, or null when the product has no cached details or no
     * offer. For subscriptions it takes the first pricing phase of the first offer; for in-app
     * products it takes the one-time offer price.
     */
    fun price(productId: String): String? {
        val productDetails = this.productDetailsMap.get(productId)
        productDetails ?: return null

        if(productDetails.productType == BillingClient.ProductType.SUBS) {
            productDetails.subscriptionOfferDetails?.let { subscriptionOfferDetails ->
                subscriptionOfferDetails.firstOrNull()?.let { subscription ->
                    subscription.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice?.let { price ->
                        return price
                    }
                }
            }
        } else {
            this.productDetailsMap.get(productId)?.oneTimePurchaseOfferDetails?.let { offerDetails ->
                return offerDetails.formattedPrice
            }
        }
        return null
    }
    
    /**
     * Only in-app products carry a one-time offer. This therefore returns null for subscription
     * IDs as well as for IDs without cached details.
     */
    fun productDetails(regionProductId: String): ProductDetails.OneTimePurchaseOfferDetails? {
        return productDetailsMap[regionProductId]?.oneTimePurchaseOfferDetails
    }

    /**
     * Uses the same lookup as price() but yields the amount in micros, so a price of 1.99 comes
     * back as 1990000.
     */
    fun priceAmountMicros(productId: String): Long? {
        val productDetails = this.productDetailsMap.get(productId)
        productDetails ?: return null
        if(productDetails.productType == BillingClient.ProductType.SUBS) {
            productDetails.subscriptionOfferDetails?.let { subscriptionOfferDetails ->
                subscriptionOfferDetails.firstOrNull()?.let { subscription ->
                    subscription.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros?.let { price ->
                        return price
                    }
                }
            }
        } else {
            this.productDetailsMap.get(productId)?.oneTimePurchaseOfferDetails?.let { offerDetails ->
                return offerDetails.priceAmountMicros
            }
        }
        return null
    }

    /**
     * Does nothing if the client is not ready yet. The two history queries run one after the
     * other, and only the completion of the second triggers queryPurchases2, whatever their result
     * codes.
     */
    fun queryPurchases(){
        if(!billingClient.isReady) return

        // Query the in-app history first, then the subscription history, then the current purchases
        billingClient.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()) { billingResult, list ->
                        billingClient.queryPurchaseHistoryAsync(
                                    QueryPurchaseHistoryParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()) { subsBillingResult, subsList ->
                                        queryPurchases2()
                                    }
                    }
    }

    /**
     * Loads in-app purchases first because this step clears the set; querySubscriptions then adds
     * to it without clearing, so both kinds end up in it. If the result code is not OK, the chain
     * stops and the previous set is kept.
     */
    private fun queryPurchases2() {
        val purchasesInAppParams =
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()

        billingClient.queryPurchasesAsync(purchasesInAppParams) {billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The post moves the change to _purchases onto the main thread, where the
                    // other callbacks also change it.
                    Handler(Looper.getMainLooper()).post {
                        this._purchases.clear()
                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                        querySubscriptions()
                    }
                }
            }
    }

    private fun querySubscriptions() {
        val querySubscriptions = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchasesAsync(querySubscriptions) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Handler(Looper.getMainLooper()).post {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                    // Runs only after both in-app and subscription purchases are in the set, so
                    // the loader sees complete ownership.
                    App.shared.shopDataLoader.updatePurchasedMaps()
                }
            }
        }
    }

    /**
     * Receives the results of launched billing flows. ITEM_ALREADY_OWNED is handled like OK, so
     * any purchases delivered with it are recorded too.
     */
    private inner class PurchasesUpdatedListenerImpl : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            Handler(Looper.getMainLooper()).post {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
                    billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ) {
                    purchases?.forEach { handlePurchase(it) }
                    App.shared.shopDataLoader.updatePurchasedMaps()
                    // The watcher fires only when a delivered purchase contains its product ID and
                    // is in PURCHASED state. A pending purchase leaves the watcher in place. After
                    // firing, the watcher is cleared so the callback runs only once.
                    purchaseWatcher?.let { watcher ->
                        val purchase = purchases?.firstOrNull { purchase ->
                            purchase.products.contains(watcher.productId)
                        }
                        if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            watcher.onPurchaseSuccessful.invoke()
                            purchaseWatcher = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the callback for the most recent purchase() call. Only one exists at a time, so a new
     * purchase() replaces any earlier watcher.
     */
    private class PurchaseWatcher(val productId: String, val onPurchaseSuccessful: () -> Unit)
    private var purchaseWatcher: PurchaseWatcher? = null

    /**
     * Launches the billing flow only for a product whose details are already cached, and returns
     * quietly otherwise. For subscriptions, the first offer and its offer token must also exist.
     * The result arrives asynchronously in PurchasesUpdatedListenerImpl.
     */
    fun purchase(productId: String, onPurchaseSuccessful: () -> Unit){
        this.purchaseWatcher = PurchaseWatcher(productId, onPurchaseSuccessful)

        val productDetails = this.productDetailsMap[productId]
        productDetails ?: return

        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
        builder.setProductDetails(productDetails)
        if(productDetails.productType == BillingClient.ProductType.SUBS) {
            productDetails.subscriptionOfferDetails ?: return
            productDetails.subscriptionOfferDetails?.firstOrNull() ?: return
            productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
            productDetails.subscriptionOfferDetails?.firstOrNull()?.let { subscription ->
                subscription.offerToken?.let {
                    builder.setOfferToken(
                        subscription.offerToken
                    )
                }
            }
        }

        val productDetailsParams = listOf(builder.build())
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParams)
            .build()

        // Requires HomeActivity.shared to be an Activity at this point; the cast throws otherwise.
        billingClient.launchBillingFlow(HomeActivity.shared as Activity, billingFlowParams)
    }

    /**
     * Built when the manager is constructed, with pending purchases enabled. Every flow result
     * goes to PurchasesUpdatedListenerImpl.
     */
    private val billingClient = BillingClient.newBuilder(context)
            .setListener(PurchasesUpdatedListenerImpl())
            .enablePendingPurchases()
            .build()

    /**
     * Builds one in-app product entry for each map description that has a product ID; descriptions
     * with a null ID are skipped.
     */
    private fun queryProducts(mapDescriptions: List<MapDescription>){
        val products = ArrayList<QueryProductDetailsParams.Product>()
        for(mapDescription in mapDescriptions) {
            mapDescription.productId?.let { productId ->
                val product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                products.add(product)
            }
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
            Handler(Looper.getMainLooper()).post {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Clearing happens only on success and before the subscription query adds its
                    // entries. Stale entries are dropped and subscription details are rebuilt
                    // right after. On failure the old map stays and the subscription query does
                    // not run.
                    this.productDetailsMap.clear()
                    for (productDetails in productDetailsList) {
                        this.productDetailsMap[productDetails.productId] = productDetails
                    }
                    querySubscriptionProducts()
                }
            }
        }
    }

    private fun querySubscriptionProducts(){
        val products = ArrayList<QueryProductDetailsParams.Product>()
        for(subscriptionOption in generalSubscriptionOptions) {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(subscriptionOption.productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            products.add(product)
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
            Handler(Looper.getMainLooper()).post {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (productDetails in productDetailsList) {
                        this.productDetailsMap[productDetails.productId] = productDetails
                    }
                    // Published only after both detail queries have succeeded, so listeners read a
                    // map holding both in-app and subscription prices.
                    ChangePublisher.shared.publishProductDetailsChanged()
                }
            }
        }
    }

    /**
     * Records only completed purchases; pending ones are ignored until a later query or update
     * reports them as PURCHASED. Each recorded purchase that is not yet acknowledged is
     * acknowledged through the shared listener.
     */
    private fun handlePurchase(purchase: Purchase) {
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            this._purchases.add(purchase)
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }

}
