/*
 * Buys single maps and subscriptions by handing the product id and success callback to the app's
 * shared products manager.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import de.velviren.adfckarten.App

class GooglePlayPurchaseService : PurchaseService {
    override fun purchase(
        context: Context,
        mapDescription: MapDescription,
        onPurchaseSuccessful: () -> Unit
    ) {
        // A map without a product id returns at once, so onPurchaseSuccessful is never called.
        val productId = mapDescription.productId ?: return
        App.shared.productsManager.purchase(productId, onPurchaseSuccessful)
    }

    override fun purchaseSubscription(
        context: Context,
        subscriptionOption: ProductsManager.SubscriptionOption,
        onPurchaseSuccessful: () -> Unit
    ) {
        App.shared.productsManager.purchase(subscriptionOption.productId, onPurchaseSuccessful)
    }
}
