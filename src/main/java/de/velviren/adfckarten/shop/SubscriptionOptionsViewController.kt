package de.velviren.adfckarten.shop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.message
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.kotlinbase.DisposeBag
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.WebContentViewController

/**
 * Shows options for subscriptions ('Flatrate').
 *
 * If a Flatrate is already active (purchased) then it shows information about the flatrate purchase instead.
 *
 * @constructor
 * Create Subscription options view controller.
 *
 * @param navigationController See Foundation.
 * @property onSuccessfulPurchase Callback when a subscription is purchased successfully.
 */
class SubscriptionOptionsViewController(
        navigationController: NavigationController,
        val onSuccessfulPurchase: () -> Unit
) : PageViewController(navigationController) {
    /** The actual content shown. */
    private val contentView: ColumnView = ColumnView(context).apply {
        spacingDp = mediumSpaceDp
        setPaddingDp(left = 0f, top = mediumSpaceDp, right = 0f, bottom = mediumSpaceDp)
    }

    /** Holds other objects to retain; they get disposed on re-rendering and when the page disappears. */
    private val disposeBag = DisposeBag()

    /** Listens to changes of the purchases state. */
    val changePublisherSubscriber = object : ChangePublisher.Subscriber {
        // A purchase state change re-renders, so the page switches between the options and the
        // 'active' view.
        override fun onPurchasesChanged() {
            render()
        }
    }

    init {
        navigationBar.setTitle(context.getString(R.string.flatrate))
        navigationBar.largeTitleView = AppStyle.titleTextView(context, R.string.shop_title)
        setContentView(contentView.scrolled())
        // Rendered before subscribing, so the first build does not depend on a change event.
        render()
        toolbar.items = arrayOf(
                toolbar.flexibleSpace(),
                AppStyle.textButton(context, R.string.subscription_terms_of_use) { showTermsOfUse() })

        // Removed again in didDisappear.
        ChangePublisher.shared.addSubscriber(changePublisherSubscriber)
    }

    /**
     * Stops listening and disposes the current buttons, so their price subscriptions end with the
     * page.
     */
    override fun didDisappear() {
        super.didDisappear()
        ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
        disposeBag.dispose()
    }

    /** Rebuilds the ui */
    private fun render() {
        // Old views and old buttons are dropped before rebuilding. Without dispose, buttons from
        // earlier renders would keep listening to product detail changes.
        contentView.removeAllViews()
        disposeBag.dispose()

        // If the flatrate is already active, just say so. Otherwise, show the purchase options.
        if (!App.shared.purchasedMaps.isFlatrateActive) {
            contentView.add(
                    textView(context, R.string.flatrate_please_choose).withLRPadding(),
                    horizontalAlignment = HorizontalAlignment.Center)
            contentView.addSpace(largeSpaceDp)
            contentView.add(
                    titleView(context, R.string.flatrate_package_subtitle).withLRPadding(),
                    horizontalAlignment = HorizontalAlignment.Center)
            contentView.addSpace(largeSpaceDp * 2)

            // One button plus payment description per option. An empty list leaves only the two
            // headings.
            App.shared.productsManager.availableSubscriptionOptions.forEach { subscriptionOption ->
                val button = SubscriptionPurchaseButton(context, subscriptionOption) {
                    // The purchase may complete after the user has navigated elsewhere. Popping
                    // only when this page is on top avoids removing another page.
                    if (navigationController.topViewController == this) {
                        navigationController.popViewControllerAnimated()
                    }
                    onSuccessfulPurchase()
                }
                // Registered so its ChangePublisher subscription is removed on the next render or
                // on disappear.
                disposeBag.add(button)
                contentView.add(
                        button.button.withLRPadding(),
                        horizontalAlignment = HorizontalAlignment.Center)
                contentView.add(
                        smallTextView(context, subscriptionOption.paymentDescription).withLRPadding(),
                        horizontalAlignment = HorizontalAlignment.Center)
                contentView.addSpace(largeSpaceDp * 2)
            }
        } else {
            // Show 'flatrate already active' informations. And for google, a button to manage the subscriptions.
            contentView.addSpace(largeSpaceDp)
            contentView.add(
                    titleView(context, R.string.thanks_a_lot),
                    horizontalAlignment = HorizontalAlignment.Center)
            contentView.addSpace(largeSpaceDp)
            contentView.add(
                    textView(context, R.string.shop_flatrate_active_text),
                    horizontalAlignment = HorizontalAlignment.Center)

            contentView.addSpace(largeSpaceDp)
            // Show the 'manage subscriptions' data for google.
            contentView.add(
                    AppStyle.textButton(context, R.string.shop_manage_subscription) { manageSubscriptions() }
                            .withLRPadding(),
                    horizontalAlignment = HorizontalAlignment.Right)
        }
    }

    /**
     * Shows the most recent version of the term of use.
     */
    private fun showTermsOfUse() {
        val toU = WebContentViewController(
                navigationController, context.getString(R.string.terms_of_use), "terms-of-use")
        toU.loadContent(Config.shared.termsOfUseURL)
        navigationController.pushViewControllerAnimated(toU)
    }

    /**
     * Show the google play subscription management page.
     */
    private fun manageSubscriptions() {
        // This intent shows the page for managing subscriptions on google play.
        val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"))

        // startActivity throws when no activity can handle the intent, so the failure is shown as
        // a message instead.
        try {
            // If there was an Activity found to handle this Intent, startActivity()
            // will automatically start that Activity.
            context.startActivity(intent)
        } catch (e: Exception) {
            // If not, show a messagebox.
            context.message(R.string.action_failed)
        }
    }
}

internal fun textView(context: Context, textRes: Int): TextView {
    return AppStyle.contentTextView(context, textRes).apply { gravity = Gravity.CENTER }
}

internal fun titleView(context: Context, textRes: Int): TextView {
    return AppStyle.titleTextView(context, textRes).apply { gravity = Gravity.CENTER }
}

/**
 * Resolves the string resource and reuses the text overload, so both share the same centering.
 */
private fun smallTextView(context: Context, textRes: Int): TextView {
    return smallTextView(context, context.getString(textRes))
}

internal fun smallTextView(context: Context, text: String): TextView {
    return AppStyle.smallContentTextView(context, text).apply { gravity = Gravity.CENTER }
}


/**
 * Replaces all four paddings, resetting top and bottom to 0. Returns the same view so it can be
 * used inline in add calls.
 */
internal fun View.withLRPadding(): View {
    setPaddingDp(left = pageMarginDp, top = 0f, right = pageMarginDp, bottom = 0f)
    return this
}
