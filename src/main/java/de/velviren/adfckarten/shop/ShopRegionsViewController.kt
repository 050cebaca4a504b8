/*
 * Builds a shop page that shows regional maps under two switchable segments: a flat list of all
 * maps, and a list of provinces where tapping one opens a page for that region. A sorting Property
 * is seeded from Settings and written back to it on every change. That property is shared by the
 * map list, the sorting toolbar button and each pushed region page. Actions from list rows and
 * from detail pages go to the same purchase, download, update, details, tracks and show handlers.
 * The map list component is kept in a field so it can be disposed once the page disappears.
 */
package de.velviren.adfckarten.shop

import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.androidutilkotlin.view.SegmentedViewComponent
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.tracks.RegionTracksViewController

class ShopRegionsViewController
(
    navigationController: NavigationController,
    val shopData: ShopData,
    val delegate: ShopViewController.Delegate
): PageViewController(navigationController) {

    // Every change, including one made from a pushed region page that received this same property,
    // is persisted to Settings at once by the bind callback.
    private val sorting = Property(Settings.shared().mapListSorting).apply {
        bind {
            Settings.shared().mapListSorting = it
        }
    }

    // Stays null until showInFrame runs and then holds the component it created most recently,
    // which is the one didDisappear disposes.
    private var allMapsViewComponent: MapListViewComponent? = null

    init {
        // Initialize NavigationBar
        navigationBar.setTitle(context.getString(R.string.shop_regions))
        navigationBar.setRightItem(ShopUtil.selectSortingToolbarButton(context, sorting))

        // Frame where segments will be shown
        val frame = FrameLayout(context).apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
        }

        // Initialize ViewController
        val columnView = ColumnView(context).apply {
            // A weight of 1 lets the frame take all of the column's height.
            add(frame, HorizontalAlignment.Fill, 1.0f)
        }
        setContentView(columnView)

        // Add initial content
        showInFrame(frame)
    }

    // Disposing here ends the component's automatic updates of its view when the page leaves the
    // screen.
    override fun didDisappear() {
        super.didDisappear()
        allMapsViewComponent?.dispose()
    }

    // MARK: - Segmented Control

    fun showInFrame(frame: FrameLayout) {
        // allMapsViewComponent keeps a reference to the view and will be updated automatically.
        // It must be disposed to avoid memory leaks.
        val allMapsViewComponent = MapListViewComponent(
            context,
            shopData,
            sorting = sorting,
            delegate = mapListViewDelegate(shopData)
        )
            .also {
                this.allMapsViewComponent = it
            }

        // regionListView keeps a reference to the view and will automatically be updated.
        // If this becomes a problem in the future, extract a RegionListViewComponent and dispose
        // it in didDisappear, like done with the MapListViewComponent
        val regionListView = RegionListView(context, shopData).apply {
            onRegionSelected = { region -> showRegion(region) }
        }

        val segments = listOf(
            SegmentedViewComponent.Segment(
                title = context.getString(R.string.all_regions),
                view = allMapsViewComponent.view
            ),
            SegmentedViewComponent.Segment(
                title = context.getString(R.string.provinces),
                view = regionListView
            )
        )

        val segmentedViewComponent = SegmentedViewComponent(context, segments)

        // Clearing the frame first means a later call replaces the segmented view instead of
        // stacking a second one on top.
        frame.removeAllViews()
        frame.addView(segmentedViewComponent.view, LayoutParamConstants.fillFill)
    }

    private fun showRegion(region: Region){
        // The region page gets the same sorting property and a fresh delegate built by the same
        // factory, so its rows trigger the same handlers as this page's rows.
        val regionViewController = RegionViewController(
            navigationController,
            this.shopData,
            region,
            sorting,
            mapListViewDelegate(this.shopData)
        )

        navigationController.pushViewControllerAnimated(viewController = regionViewController)
    }

    // MARK: - Actions
    private fun showDetails(mapDescription: MapDescription, isUpdateSection: Boolean) {
        MapDetailViewController(
            navigationController,
            this.shopData,
            mapDescription,
            isUpdateSection
        ).apply {
            // The detail page's callbacks point back at this controller, so buttons on the detail
            // page behave exactly like the matching row actions in the lists.
            purchase = { this@ShopRegionsViewController.purchase(mapDescription) }
            show = { this@ShopRegionsViewController.show(mapDescription) }
            download = { ShopUtil.confirmDownload(this@ShopRegionsViewController.context, mapDescription) }
            update = { ShopUtil.download(this@ShopRegionsViewController.context, mapDescription) }
            showTracks = { showTracksFor(mapDescription) }
        }
            .also {
                navigationController.pushViewControllerAnimated(it)
            }
    }

    // On success the user goes straight to the download confirmation; nothing else happens here.
    private fun purchase(mapDescription: MapDescription) {
        App.shared.purchaseService
            .purchase(
                this.context,
                mapDescription,
                onPurchaseSuccessful = { ShopUtil.confirmDownload(context, mapDescription) })
    }

    // Unwinds the stack before delegating. For a stack [A, B, this, C, D], the loop pops D and C;
    // the two extra pops then remove this and B, leaving A on top. The loop also stops if the
    // stack runs empty.
    private fun show(mapDescription: MapDescription) {
        // Pop all view controllers up to this.
        while (navigationController.hasTopViewController && navigationController.topViewController != this){
            navigationController.popViewControllerAnimated()
        }

        // Pop this view controller and the one below it as well.
        navigationController.popViewControllerAnimated()
        navigationController.popViewControllerAnimated()

        // Delegate
        delegate.show(mapDescription = mapDescription)
    }


    private fun showTracksFor(mapDescription: MapDescription){
        // Adapter that only forwards activeTrackProperty to this page's delegate.
        val regionTracksViewControllerDelegate = object : RegionTracksViewController.Delegate {
            override fun activeTrackProperty() = delegate.activeTrackProperty()
        }

        RegionTracksViewController(
            navigationController,
            mapDescription = mapDescription,
            regionTracksViewControllerDelegate
        )
            .let { navigationController.pushViewControllerAnimated(it) }
    }

    // Builds a new delegate object on each call: one for the all-maps list and one for each region
    // page pushed.
    private fun mapListViewDelegate(shopData: ShopData) = object :
        MapListViewComponent.Delegate {
        override fun onPurchase(mapDescription: MapDescription) = purchase(mapDescription)
        override fun onDownload(mapDescription: MapDescription) =
            ShopUtil.confirmDownload(context, mapDescription)
        override fun onUpdate(mapDescription: MapDescription) = ShopUtil.download(context, mapDescription)
        override fun onShowDetails(mapDescription: MapDescription, isUpdateSection: Boolean) =
            showDetails(mapDescription, isUpdateSection)
        override fun onShow(mapDescription: MapDescription) = this@ShopRegionsViewController.show(mapDescription)
    }
}
