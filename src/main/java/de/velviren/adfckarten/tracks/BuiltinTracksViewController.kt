/*
 * Shows the built-in tracks page: with no maps installed it shows a message and a button that
 * opens the shop, otherwise the track list plus a toolbar button for choosing the region. The list
 * reports taps through an anonymous delegate, which loads a BuiltinTrack in the background under a
 * progress indicator and then either activates it or pushes its details page. Activating writes
 * the active-track property owned by the outer delegate and, on non-tablets, pops this page.
 * Bindings and the list component are released when the page disappears.
 */
package de.velviren.adfckarten.tracks

import android.app.AlertDialog
import android.view.Gravity
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.isTablet
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.kotlinbase.DisposeBag
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.shop.MapDescription

class BuiltinTracksViewController(navigationController: NavigationController,
                                  val delegate: Delegate): AppPageViewController(navigationController, "track-list") {
    interface Delegate {
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
        fun selectedMapProperty(): Property<MapDescription?>

        fun showShop()
    }

    private val disposeBag = DisposeBag()
    private val listViewComponent: BuiltinTracksListViewComponent

    init {
        navigationBar.setTitle(R.string.tracks)

        listViewComponent = BuiltinTracksListViewComponent(context, object : BuiltinTracksListViewComponent.Delegate {
            override fun showBuiltinTrack(item: TrackRowInfo) {
                // Parsing the GPX file runs off the main thread, and the loaded track is wrapped
                // in an ActiveTrackInfo keyed by the file's absolute path.
                context.showProgress(R.string.loading) { Future.async { BuiltinTrack(context, item.gpxFile) } }
                    .onSuccess {
                        showTrack(ActiveTrackInfo(it.gpxFile.absolutePath, it.track))
                    }
            }

            override fun showBuiltinTrackDetails(item: TrackRowInfo) {
                context.showProgress(R.string.loading) { Future.async { BuiltinTrack(context, item.gpxFile) } }
                    .onSuccess { builtinTrack ->
                        navigationController.pushViewControllerAnimated(BuiltinTrackDetailsViewController(navigationController, builtinTrack).apply {
                            // Show on the details page reuses the list path, so the track is
                            // loaded from its file a second time.
                            showTrack = {
                                showBuiltinTrack(item)
                            }
                        })
                    }
            }

            override fun activeTrackProperty(): Property<ActiveTrackInfo?> = delegate.activeTrackProperty()
            override fun selectedMapProperty(): Property<MapDescription?> = delegate.selectedMapProperty()

            override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
                this@BuiltinTracksViewController.showTrack(activeTrackInfo)
            }
        })

        // The layout is chosen once, at construction, so maps installed while this page is open do
        // not switch it to the list.
        if (InstalledMaps.shared().maps.isEmpty()) {
            // Show 'No Maps'
            setContentView(ColumnView(context).apply {
                spacingDp = largeSpaceDp
                addFlexibleSpace()
                add(AppStyle.contentTextView(context, R.string.no_tracks_message).apply {
                    gravity = Gravity.CENTER
                }.withLRPadding(),
                    horizontalAlignment = HorizontalAlignment.Fill,
                )
                add(AppStyle.textButton(context, R.string.show_shop) { delegate.showShop() },
                    horizontalAlignment = HorizontalAlignment.Center,
                )
                addFlexibleSpace()
            })
        }
        else {
            // Show list
            setContentView(listViewComponent.listView)

            val button = AppStyle.textButton(context, "") { selectRegion() }
            delegate.selectedMapProperty().bind {
                // The label follows the selected map, showing its name or the select-region prompt
                // while none is selected.
                button.text = it?.name ?: context.getString(R.string.select_region)
            }.addTo(disposeBag)
            toolbar.items = arrayOf(toolbar.flexibleSpace(), button)
        }
    }

    override fun didDisappear() {
        super.didDisappear()
        // Disposing the bag ends the button-label binding that was added to it in init.
        disposeBag.dispose()
        listViewComponent.dispose()
    }

    private fun selectRegion() {
        context.showProgress(R.string.loading) {
            // Shop data is loaded under the progress indicator, and only descriptions of installed
            // maps are offered.
            App.shared.shopDataLoader.get(false)
        }.onSuccess { shopData ->
            val maps = shopData.installedMapDescriptions()
            AlertDialog.Builder(context).apply {
                setTitle(R.string.select_region)
                // The chosen description is written to the shared selected-map property, which
                // relabels the toolbar button through its binding.
                setItems(maps.map { it.name }.toTypedArray()) { _, index -> delegate.selectedMapProperty().value = maps[index] }
            }.show()
        }
    }

    private fun showTrack(trackInfo: ActiveTrackInfo?) {
        delegate.activeTrackProperty().value = trackInfo

        // Only a non-null track on a non-tablet closes this page, while clearing with null or
        // running on a tablet keeps it open.
        if (trackInfo != null && !App.shared.isTablet()) {
            // Remove self from navigation stack
            while (navigationController.hasTopViewController && navigationController.topViewController != this)
                navigationController.popViewControllerAnimated()

            navigationController.popViewControllerAnimated()
        }
    }
}
