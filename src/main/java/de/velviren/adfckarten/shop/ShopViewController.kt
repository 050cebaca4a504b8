/*
 * Builds the shop's main page as one scrolling column whose content depends on the user's flatrate
 * state: an active flatrate, a grace flatrate, or neither. render() empties and rebuilds the whole
 * column. It runs once at construction and again whenever the shared ChangePublisher reports
 * changed purchases; the page ignores the publisher's other notifications. Each render registers
 * its NewMaps bindings in renderBindings and may create a SubscriptionPurchasePanel; both are
 * disposed before the next render and when the page disappears. Buttons lead to the regions page,
 * the subscription options page, an explanation page or the Play Store subscriptions screen.
 */
package de.velviren.adfckarten.shop

import android.content.Intent
import android.net.Uri

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.message
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisible
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.androidutilkotlin.view.Badge
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.SimpleFormatting
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.WebContentViewController

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ShopViewController(
    navigationController: NavigationController,
    val shopData: ShopData,
    val delegate: Delegate
) : PageViewController(navigationController) {

    /**
     * The column that render() empties and refills; init wraps it in a scroll view only once.
     */
    private val contentView: ColumnView
    /**
     * Holds the panel from the most recent render that created one, so the next render or
     * didDisappear can dispose it.
     */
    private var subscriptionPurchasePanel: SubscriptionPurchasePanel? = null
    /**
     * Collects the NewMaps.count bindings made during a render, so they can be detached together
     * before their views are thrown away.
     */
    private val renderBindings = Bindings()
    /**
     * Kept as a field so that didDisappear can remove the same subscriber object that init
     * registered.
     */
    val changePublisherSubscriber: ChangePublisher.Subscriber

    init {
        val shop = context.getString(R.string.shop)
        navigationBar.setTitle(shop)
        navigationBar.largeTitleView = AppStyle.titleTextView(context, R.string.shop_title)
        contentView = ColumnView(context).apply {
            spacingDp = mediumSpaceDp
            setPaddingDp(0f, mediumSpaceDp, 0f, mediumSpaceDp)
        }
        this.setContentView(contentView.scrolled())
        // The first render builds the initial content; later renders happen only through
        // onPurchasesChanged.
        render()
        changePublisherSubscriber = object : ChangePublisher.Subscriber {
            // A purchase change can move the page into a different flatrate branch, so the whole
            // content is rebuilt rather than patched.
            override fun onPurchasesChanged() {
                render()
            }

            override fun onInstalledCodeTrackPackagesChanged() {}

            override fun onInstalledMapsChanged() {}

            override fun onProductDetailsChanged() {}

            override fun onProgressChanged(map: Map, progress: ChangePublisher.Progress2?) {}
        }
        ChangePublisher.shared.addSubscriber(changePublisherSubscriber)
    }

    /**
     * Once the page has disappeared it no longer rebuilds on purchase changes, and its bindings
     * and panel are released.
     */
    override fun didDisappear() {
        super.didDisappear()
        ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
        renderBindings.dispose()
        subscriptionPurchasePanel?.dispose()
    }

    private fun render() {
        // The old bindings are disposed first, so count updates stop reaching the badge and info
        // text of the previous render before those views are removed.
        renderBindings.dispose()
        contentView.removeAllViews()
        subscriptionPurchasePanel?.dispose()
        // The introductory shop description appears only when neither the paid flatrate nor the
        // grace flatrate is active.
        if (!App.shared.purchasedMaps.isFlatrateActive &&
            !App.shared.purchasedMaps.isGraceFlatrateActive
        ) {
            contentView.add(
                AppStyle.contentTextView(context, R.string.shop_description).withLRPadding(),
                HorizontalAlignment.Left,
                0f
            )
        }

        // Exactly one of three branches runs: an active flatrate takes precedence over a grace
        // flatrate, and only when neither applies is the subscription panel offered.
        if (App.shared.purchasedMaps.isFlatrateActive) {
            contentView.add(
                AppViews.sectionHeaderView(context, R.string.your_flatrate),
                HorizontalAlignment.Fill,
                0f
            )
            contentView.add(
                AppStyle.contentTextView(context, R.string.shop_flatrate_active_text).withLRPadding(),
                HorizontalAlignment.Fill,
                0f
            )
            contentView.add(
                AppStyle.textButton(context, R.string.shop_manage_subscription) { manageSubscriptions() }
                    .withLRPadding(),
                HorizontalAlignment.Right,
                0f
            )
        } else if (App.shared.purchasedMaps.isGraceFlatrateActive) {
            contentView.add(
                AppViews.sectionHeaderView(context, R.string.your_flatrate),
                HorizontalAlignment.Fill,
                0f
            )
            // The grace expiry date is formatted and inserted into the grace description string.
            val date = SimpleFormatting.dateFormat.format(App.shared.purchasedMaps.graceFlatrateExpiryDate())
            contentView.add(
                AppStyle.contentTextView(
                    context, context.getString(R.string.grace_flatrate_description, date)
                ).withLRPadding(),
                HorizontalAlignment.Fill,
                0f
            )

            contentView.add(
                AppViews.discloseButton(context, R.string.why_free_flatrate) { showWhyFreeAllAccessPackage() }
                    .withLRPadding(),
                HorizontalAlignment.Right,
                0f
            )

            // This gives the milliseconds left until the grace flatrate expires. The extend button
            // appears when less than 14 days (1,209,600,000 ms) remain, including when the date
            // has already passed and the value is negative. For example, an expiry 3 days away
            // gives about 259,200,000 ms, which is below the limit, so the button is shown.
            val expiryInterval = App.shared.purchasedMaps.graceFlatrateExpiryDate().time - System.currentTimeMillis()
            if (expiryInterval < 14.toDuration(DurationUnit.DAYS).inWholeMilliseconds) {
                contentView.add(
                    AppViews.discloseButton(context, R.string.extend_now) { showSubscriptionOptions() }
                        .withLRPadding(),
                    HorizontalAlignment.Fill,
                    0f
                )
            }
        } else {
            // price panel
            contentView.add(
                AppViews.sectionHeaderView(context, R.string.shop_flatrate_available),
                HorizontalAlignment.Fill,
                0f
            )
            // The panel offers the yearly subscription option; its callback asks the user whether
            // to go on to the regions page.
            val subscriptionPurchasePanel = SubscriptionPurchasePanel(
                context,
                App.shared.productsManager.yearlySubscriptionOption,
                { suggestGoToRegions() })
            contentView.add(subscriptionPurchasePanel, HorizontalAlignment.Fill, 0f)
            this.subscriptionPurchasePanel = subscriptionPurchasePanel

            contentView.add(
                AppViews.discloseButton(context, R.string.shop_flatrate_details) { showSubscriptionOptions() }
                    .withLRPadding(),
                HorizontalAlignment.Right,
                0f
            )
        }

        // updates available
        val badge = Badge.large(context)
        // The badge text follows the new-maps count. A count of 3 shows "3", while zero clears the
        // text.
        renderBindings.add(NewMaps.count.bind {
            badge.text = if (it > 0) it.toString() else null
        })
        // Tapping the badge opens the regions page, the same as the button beside it.
        badge.badgeView.setOnClickListener { this.showRegions() }

        val newMapsInfo = AppStyle.contentTextView(context, R.string.region_updates_are_available)
        // The "updates available" text is visible only while the count is above zero.
        renderBindings.add(NewMaps.count) { newMapsInfo.setVisible(it > 0) }

        // Without any flatrate, single regions are offered for individual purchase; with either
        // flatrate, only an explanatory description is shown.
        if (!(App.shared.purchasedMaps.isFlatrateActive || App.shared.purchasedMaps.isGraceFlatrateActive)) {
            // regions selector
            contentView.add(
                AppViews.sectionHeaderView(
                    RowView(context).apply {
                        add(
                            AppStyle.subtitleTextView(context, context.getString(R.string.single_regions)),
                            VerticalAlignment.Center,
                            1f
                        )
                    }),
                HorizontalAlignment.Fill,
                0f
            )

            // It receives renderBindings, so any bindings it registers there are disposed together
            // with this render's others.
            val singleRegionsPurchaseComponent = SingleRegionsPurchaseComponent(
                context,
                renderBindings
            ) { showRegions() }
            contentView.add(
                singleRegionsPurchaseComponent.view.withLRPadding(),
                HorizontalAlignment.Fill,
                0f
            )
        } else {
            // regions selector
            contentView.add(
                AppViews.sectionHeaderView(
                    RowView(context).apply {
                        add(
                            AppStyle.subtitleTextView(
                                context,
                                context.getString(R.string.single_regions_flatrate)
                            ),
                            VerticalAlignment.Center,
                            1f
                        )
                    }),
                HorizontalAlignment.Fill,
                0f
            )
            contentView.add(
                AppStyle.contentTextView(context, R.string.single_regions_description_flatrate).withLRPadding(),
                HorizontalAlignment.Fill,
                0f
            )
        }

        // The row with the update info, the regions button and the badge is added in every state,
        // as the last item in the column.
        contentView.add(
            RowView(context).apply {
                spacingDp = mediumSpaceDp
                add(newMapsInfo, VerticalAlignment.Center, 1f)
                add(
                    AppViews.discloseButton(context, R.string.to_single_regions) { showRegions() },
                    VerticalAlignment.Center,
                    0f
                )
                add(badge.badgeView.wrapped(), VerticalAlignment.Center, 0f)
            }.withLRPadding(),
            HorizontalAlignment.Fill,
            0f
        )
    }

    private fun showRegions() {
        val shopRegionsViewController =
            ShopRegionsViewController(navigationController, shopData, delegate)
        navigationController.pushViewControllerAnimated(shopRegionsViewController)
    }

    private fun showSubscriptionOptions() {
        val subscriptionOptionsViewController =
            SubscriptionOptionsViewController(navigationController) { suggestGoToRegions() }
        navigationController.pushViewControllerAnimated(subscriptionOptionsViewController)
    }

    private fun manageSubscriptions() {
        // Opens the Play Store subscription management screen through a VIEW intent. If starting
        // the activity throws, for example because no app handles the intent, a failure message is
        // shown instead.
        val url = "https://play.google.com/store/account/subscriptions"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            context.message(R.string.action_failed)
        }
    }

    /**
     * This page calls none of these methods itself; the delegate is only handed on to the regions
     * page.
     */
    interface Delegate {
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
        fun show(mapDescription: MapDescription)
    }

    /**
     * Used after a subscription purchase, from both the panel and the options page, to ask before
     * opening the regions page.
     */
    private fun suggestGoToRegions() {
        context.confirm(
            R.string.purchase_subscription_download_message,
            context.getString(R.string.to_single_regions),
            confirmedAction = { showRegions() })
    }

    private fun showWhyFreeAllAccessPackage() {
        val c = WebContentViewController(
            navigationController,
            context.getString(R.string.flatrate),
            "why-free-all-access-package"
        )
        // The content is loaded from the configured explanation URL before the page is pushed.
        c.loadContent(Config.shared.shop.graceAllAccessPackageExplanationURL)
        navigationController.pushViewControllerAnimated(c)
    }
}
