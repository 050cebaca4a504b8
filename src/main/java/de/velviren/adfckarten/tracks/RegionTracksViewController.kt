/*
 * A page that lists a map region's tracks and acts on the list component's selection callbacks. A
 * selection either sets the shared active-track property directly or loads a builtin track's GPX
 * file inside a progress display. Once loaded, that track is activated or opened in a pushed
 * details page. The active track lives in the Delegate's Property, which the list component reads
 * through the same forwarding delegate.
 */
package de.velviren.adfckarten.tracks

import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.isTablet
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.shop.MapDescription

class RegionTracksViewController(
    navigationController: NavigationController,
    val mapDescription: MapDescription,
    val delegate: Delegate,
): AppPageViewController(navigationController, "region-track-list", mapDescription.id) {

    interface Delegate {
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
    }

    private val listViewComponent = RegionTracksListViewComponent(
        context = context,
        mapDescription = mapDescription,
        object: RegionTracksListViewComponent.Delegate {
            override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
                this@RegionTracksViewController.showTrack(activeTrackInfo)
            }

            override fun showBuiltinTrack(item: TrackRowInfo) {
                context
                    .showProgress(R.string.loading) { Future.async {
                        BuiltinTrack(context, item.gpxFile)
                    } }
                    .onSuccess { builtinTrack ->
                        showTrack(ActiveTrackInfo(builtinTrack.gpxFile.absolutePath, builtinTrack.track))
                    }
            }

            override fun showBuiltinTrackDetails(item: TrackRowInfo) {
                context
                    .showProgress(R.string.loading) { Future.async {
                        BuiltinTrack(context, item.gpxFile)
                    } }
                    .onSuccess { builtinTrack ->
                        val vc = BuiltinTrackDetailsViewController(navigationController, builtinTrack)
                        // The details page's show action calls showBuiltinTrack, so it loads the
                        // GPX file again rather than reusing the builtinTrack already loaded here.
                        vc.showTrack = { showBuiltinTrack(item) }
                        navigationController.pushViewControllerAnimated(vc)
                    }
            }


            // Forwards to the outer delegate, so the list component and this page read and write
            // one shared property.
            override fun activeTrackProperty() = delegate.activeTrackProperty()
        }
    )

    init {
        navigationBar.setTitle(R.string.tracks)
        setContentView(listViewComponent.listView)
    }

    override fun didDisappear() {
        super.didDisappear()
        // The list component is created only once, in the field initializer, so after this dispose
        // it is not rebuilt if the page is shown again.
        listViewComponent.dispose()
    }

    fun showTrack(trackInfo: ActiveTrackInfo?) {
        // A null trackInfo clears the active track and never changes navigation.
        delegate.activeTrackProperty().value = trackInfo

        if (trackInfo != null && !App.shared.isTablet()) {
            // On non-tablets, pages are popped while the top one reports a parent; popping stops
            // at the first top page without one, or when the stack is empty.
            while (navigationController.hasTopViewController &&
                (navigationController.hasParentViewController(navigationController.topViewController))
            ) {
                navigationController.popViewControllerAnimated()
            }
        }
    }
}
