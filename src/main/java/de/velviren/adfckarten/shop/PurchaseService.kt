/*
 * Declares how callers start map and subscription purchases and get a callback on success.
 */
package de.velviren.adfckarten.shop

import android.content.Context

interface PurchaseService {
    fun purchase(context: Context, mapDescription: MapDescription, onPurchaseSuccessful: () -> Unit)
    fun purchaseSubscription(context: Context, subscriptionOption: ProductsManager.SubscriptionOption, onPurchaseSuccessful: () -> Unit)
}
