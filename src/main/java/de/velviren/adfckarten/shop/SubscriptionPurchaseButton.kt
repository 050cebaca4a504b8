/*
 * Wraps a purchase button for one subscription option, keeping its label and enabled state in step
 * with the option's price and starting the purchase when tapped. On construction it shows the
 * current price and subscribes to product detail changes, so dispose must be called to
 * unsubscribe.
 */
package de.velviren.adfckarten.shop

import android.content.Context

import de.ralrolix.kotlinbase.Disposable
import de.velviren.adfckarten.App

class SubscriptionPurchaseButton(
        val context: Context,
        val subscriptionOption: ProductsManager.SubscriptionOption,
        val onSuccessfulPurchase: () -> Unit
) : Disposable {
    val button = ShopUtil.purchaseButton(context, "--,-- €", ::purchase)

    private val changePublisherSubscriber = object : ChangePublisher.Subscriber {
        override fun onProductDetailsChanged() {
            updatePrice()
        }
    }

    init {
        updatePrice()
        ChangePublisher.shared.addSubscriber(changePublisherSubscriber)
    }

    /**
     * Removes the subscriber added in init, so the publisher stops calling updatePrice for this
     * button.
     */
    override fun dispose() {
        ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
    }

    private fun purchase() {
        App.shared.purchaseService.purchaseSubscription(context, subscriptionOption) { onSuccessfulPurchase() }
    }

    private fun updatePrice() {
        val price = App.shared.productsManager.price(subscriptionOption.productId)
        // Without a known price the button is disabled, so no purchase can start before the price
        // is loaded.
        if (price != null) {
            button.setText("${price} / ${subscriptionOption.periodDescription}")
            button.isEnabled = true
        } else {
            button.setText("--, -- € / ${subscriptionOption.periodDescription}")
            button.isEnabled = false
        }
    }
}
