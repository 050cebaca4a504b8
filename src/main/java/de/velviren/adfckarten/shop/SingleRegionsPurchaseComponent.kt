package de.velviren.adfckarten.shop

import android.content.Context
import android.view.View

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R

/**
 * A component with a description and a purchase button, intended to be used in the shop.
 */
internal class SingleRegionsPurchaseComponent(context: Context, bindings: Bindings, onTap: () -> Unit) {

    /** An ui element with a description of the single regions purchase. */
    private val descriptionLabel = AppStyle.contentTextView(context, R.string.single_regions_description)

    /** A button to start the purchase workflow. */
    private val purchaseButton = ShopUtil.purchaseButton(context, "", onTap)

    /** The ui element to add to a screen. */
    val view: View

    /**
     * Both subscriptions are held by bindings. Shop data decides which products count, and product
     * details carry the prices, so a change in either must refresh the range.
     */
    init {
        // Update the price on changes.
        bindings.add(App.shared.shopDataLoader.shopDataObservable) { update() }
        bindings.add(ChangePublisher.shared.addSubscriber(object: ChangePublisher.Subscriber {
            override fun onProductDetailsChanged() {
                update()
            }
        }))

        // Construct the ui.
        view = RowView(context).apply {
            spacingDp = mediumSpaceDp
            add(descriptionLabel, VerticalAlignment.Center, 1f)
            add(purchaseButton, VerticalAlignment.Center, 0f)
        }
    }

    /**
     * Shows the price range of all paid regions as "min - max", or a placeholder while data is
     * missing.
     */
    private fun update() {
        // Prices are stored in the product details. But we need the latest ShopData to know which product
        // ids to load.
        val shopData = App.shared.shopDataLoader.shopDataObservable.value ?: run {
            purchaseButton.setText("--,--€ - --,--€")
            return
        }

        // Load product details for all paid regions and calculate the min and max price.
        val productDetails = shopData.latestVersionMapDescriptions
            .filter { !it.isFree }
            .map { App.shared.productsManager.productDetails(it.productId ?: "") }
            .filterNotNull()
        // Compares raw micros, not formatted strings, so 4990000 (4,99) correctly ranks below
        // 19990000 (19,99).
        val minPriceProductDetail = productDetails.minByOrNull { it.priceAmountMicros }
        val maxPriceProductDetail = productDetails.maxByOrNull { it.priceAmountMicros }
        // Both are null together only when no paid region has loaded details. With one region, min
        // and max match, e.g. "4,99 € - 4,99 €".
        if (minPriceProductDetail != null && maxPriceProductDetail != null) {
            purchaseButton.setText(minPriceProductDetail.getFormattedPrice() + " - " + maxPriceProductDetail.getFormattedPrice())
        } else {
            purchaseButton.setText("--,--€ - --,--€")
        }
    }
}
