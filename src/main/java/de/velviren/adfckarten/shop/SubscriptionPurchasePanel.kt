/*
 * Lays out one row with the flatrate package subtitle on the left and a purchase button for the
 * given subscription option on the right. The button wrapper is kept as a field so that dispose()
 * can reach it later. The panel itself only arranges views.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.velviren.adfckarten.R

class SubscriptionPurchasePanel(context: Context, subscriptionOption: ProductsManager.SubscriptionOption, onSuccessfulPurchase: () -> Unit): FrameLayout(context) {
  /**
   * Creating the button wrapper here lets dispose() reach it after init has placed its view in the
   * row.
   */
  private val subscriptionPurchaseButton = SubscriptionPurchaseButton(context, subscriptionOption, onSuccessfulPurchase)

  init {
    val subtitle = context.getString(R.string.flatrate_package_subtitle)
    val titleText = AppStyle.contentTextView(context, subtitle)

    val row = RowView(context).apply {
      spacingDp = mediumSpaceDp
      setPaddingDp(pageMarginDp, 0f, pageMarginDp, 0f)
      // Weight 1 lets the subtitle take all remaining width, and weight 0 keeps the button at its
      // own size.
      add(titleText, VerticalAlignment.Center, 1f)
      add(subscriptionPurchaseButton.button, VerticalAlignment.Center, 0f)
    }
    addView(row, LayoutParamConstants.fillFill)
  }

  /**
   * This only forwards to the button wrapper, since the panel has no cleanup of its own.
   */
  fun dispose() {
    subscriptionPurchaseButton.dispose()
  }
}
