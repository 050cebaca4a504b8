/*
 * Stands in for store purchases by showing a confirmation dialog that cannot be dismissed with the
 * back button. For a map, OK records the map as purchased now, refreshes the purchased maps
 * through shopDataLoader and then calls the success callback. For a subscription, OK only calls
 * the callback and records nothing. Cancel does nothing in either case.
 */
package de.velviren.adfckarten.shop

import android.app.AlertDialog
import android.content.Context

import de.velviren.adfckarten.App

import java.util.Date

class SimulatedPurchaseService(val context: Context) : PurchaseService {
    override fun purchase(
        context: Context,
        mapDescription: MapDescription,
        onPurchaseSuccessful: () -> Unit
    ) {
        // emulate gplay
        AlertDialog.Builder(context)
            .setTitle("Simulated Purchase")
            .setMessage("Map: ${mapDescription.name} (${mapDescription.id},${mapDescription.version})")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                App.shared.purchasedMaps.addPurchasedMap(mapDescription.id, Date())
                // The refresh runs after the map is recorded, so the caller's success callback
                // sees the updated purchases.
                App.shared.shopDataLoader.updatePurchasedMaps()
                onPurchaseSuccessful()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> }
            .setOnCancelListener { }
            .show()
    }

    override fun purchaseSubscription(
        context: Context,
        subscriptionOption: ProductsManager.SubscriptionOption,
        onPurchaseSuccessful: () -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle("Simulated Subscription Purchase")
            .setMessage("Subscription: ${subscriptionOption.periodDescription}")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onPurchaseSuccessful()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> }
            .setOnCancelListener { }
            .show()
    }
}
