/*
 * Shows the installed code track packages as a one-section list below a button for entering a
 * download code. It opens a detail page for a tapped package or for one that was just downloaded.
 * The inner Controller links the list to its adapter and refreshes it when the shared change
 * publisher reports package changes. Both detail paths pass the active-track property and track
 * display on to this page's delegate.
 */
package de.velviren.adfckarten.code_track_packages

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ListView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.withCellPadding
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.shop.ChangePublisher

class CodeTrackPackagesViewController(
    navigationController: NavigationController,
    val delegate: Delegate,
) : AppPageViewController(navigationController, "track-packages") {

    /**
     * This is read again and reversed on every access, so row counts, views and taps always use
     * the current shared list. For a shared list [A, B, C] the rows read C, B, A, and tapping row
     * 0 opens C.
     */
    val packages: List<InstalledCodeTrackPackages.Package>
        get() = InstalledCodeTrackPackages.shared().packages.reversed()

    /**
     * It is assigned inside the content's apply block in init because it needs the ListView
     * created there. It holds the change subscription that dispose ends.
     */
    private val controller: Controller

    init {
        navigationBar.largeTitleView = AppStyle.titleTextView(context, R.string.tours_from_books_and_maps)

        val content = ColumnView(context).apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            spacingDp = mediumSpaceDp
            setPaddingDp(0f, mediumSpaceDp, 0f, mediumSpaceDp)
            add(
                AppStyle.textButton(context, R.string.enter_download_code) { actionEnterCode() }.withLRPadding(),
                HorizontalAlignment.Fill
            )
            val listView = ListView(context)
            controller = Controller(listView)
            // Weight 1 lets the list take the height left below the button.
            add(listView, HorizontalAlignment.Fill, 1f)
        }
        setContentView(content)
    }

    /**
     * Ends the subscription to the shared change publisher; runs once the page is popped.
     */
    fun dispose() {
        controller.dispose()
    }

    /**
     * The subscription ends whenever the page disappears, so after that the list no longer
     * refreshes on package changes.
     */
    override fun didDisappear() {
        super.didDisappear()
        dispose()
    }

    /**
     * Calls from either detail path are forwarded to this delegate.
     */
    interface Delegate {
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
        fun showTrack(activeTrackInfo: ActiveTrackInfo?)
    }

    private fun actionEnterCode() {
        // The download page passes the fetched package to this callback. The callback pops the
        // download page before pushing the detail page, so going back from the details returns to
        // this list rather than to code entry.
        val controller = DownloadTrackPackageWithCodeViewController(navigationController) { trackPackage ->
            navigationController.popViewControllerAnimated()
            val controller =
                CodeTrackPackageViewController(navigationController, trackPackage, object : CodeTrackPackageViewController.Delegate {
                    override fun activeTrackProperty() = delegate.activeTrackProperty()
                    // The detail delegate passes a non-null track, which this delegate's nullable
                    // parameter accepts as it is.
                    override fun showTrack(activeTrackInfo: ActiveTrackInfo) {
                        delegate.showTrack(activeTrackInfo)
                    }
                })
            navigationController.pushViewControllerAnimated(controller)
        }
        navigationController.pushViewControllerAnimated(controller)
    }

    /**
     * Places a package's title above its subtitle, centred vertically and given the row's spare
     * width.
     */
    @SuppressLint("ViewConstructor")
    private class PackageRowView(
        context: Context,
        trackPackage: InstalledCodeTrackPackages.Package
    ) : RowView(context) {
        init {
            spacingDp = mediumSpaceDp
            add(ColumnView(context).apply {
                add(AppStyle.listItemTitleView(context, trackPackage.title), HorizontalAlignment.Fill)
                add(AppStyle.listItemTextView(context, trackPackage.subtitle), HorizontalAlignment.Fill)
            }, VerticalAlignment.Center, 1f)
        }
    }

    /**
     * It is an inner class so it reads the outer packages on each call. A new row view is built
     * for every request.
     */
    private inner class DataSource(val context: Context) : SectionedListViewAdapter.DataSource {
        override fun numberOfSections() = 1
        override fun sectionHeader(section: Int) = null
        override fun sectionFooter(section: Int) = null
        override fun numberOfRows(section: Int) = packages.size
        override fun view(section: Int, row: Int) = PackageRowView(context, packages[row]).withCellPadding()
        override fun header() = null
        override fun footer() = null
    }

    /**
     * It is built once in init with the page's ListView and keeps a subscriber registered with the
     * shared publisher until dispose runs.
     */
    inner class Controller(val listView: ListView) {
        val bindings = Bindings()
        val changePublisherSubscriber: ChangePublisher.Subscriber

        init {
            val adapter = SectionedListViewAdapter(DataSource(context))
            listView.adapter = adapter

            // Only package-install changes matter here, so the other callbacks are empty.
            // notifyDataSetChanged makes the adapter query DataSource again, which reads packages
            // again.
            changePublisherSubscriber = object : ChangePublisher.Subscriber {
                override fun onInstalledCodeTrackPackagesChanged() {
                    adapter.notifyDataSetChanged()
                }

                override fun onInstalledMapsChanged() {}

                override fun onProductDetailsChanged() {}

                override fun onProgressChanged(map: Map, progress: ChangePublisher.Progress2?) {}

                override fun onPurchasesChanged() {}
            }
            ChangePublisher.shared.addSubscriber(changePublisherSubscriber)

            // handlePosition maps the flat list position to a part of the sectioned list. Only a
            // section row opens details; headers and footers do nothing.
            listView.setOnItemClickListener { _, _, position, _ ->
                adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Unit> {
                    override fun header() = Unit

                    override fun sectionHeader(section: Int) = Unit

                    override fun sectionRow(section: Int, row: Int) {
                        // With one section, the row index maps directly onto packages.
                        val trackPackage = packages[row]
                        val controller =
                            CodeTrackPackageViewController(navigationController, trackPackage,
                                object : CodeTrackPackageViewController.Delegate {
                                    override fun activeTrackProperty() = delegate.activeTrackProperty()
                                    override fun showTrack(activeTrackInfo: ActiveTrackInfo) {
                                        delegate.showTrack(activeTrackInfo)
                                    }
                                })
                        navigationController.pushViewControllerAnimated(controller)
                    }

                    override fun sectionFooter(section: Int) = Unit

                    override fun footer() = Unit
                })
            }
        }

        /**
         * Removing the subscriber stops the shared publisher from calling this page's adapter.
         */
        fun dispose() {
            ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
            bindings.dispose()
        }
    }
}
