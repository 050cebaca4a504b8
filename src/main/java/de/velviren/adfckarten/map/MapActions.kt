/*
 * Routes actions from the map screen to other screens. Most show* methods build a delegate or
 * configure a controller and hand a factory to mapViewController.showViewController, anchored at
 * the tapping view. Marker and recorded-track detail screens are pushed on navigationController
 * instead. The profile, shop and track delegates all return
 * mapViewController.activeTrackInfoProperty, so those screens read and change the same active
 * track. Every jump to a location goes through animateTo. Saving a new marker or track runs the
 * store call under a progress indicator and continues in its onSuccess callback.
 */
package de.velviren.adfckarten.map

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.withPaddingDp
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.LegendViewController
import de.velviren.adfckarten.ProfileViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.markers.MarkerDetailViewController
import de.velviren.adfckarten.markers.UserLocation
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.MapDetailViewController
import de.velviren.adfckarten.shop.ShopData
import de.velviren.adfckarten.shop.ShopLoadingViewController
import de.velviren.adfckarten.shop.ShopUtil
import de.velviren.adfckarten.shop.ShopViewController
import de.velviren.adfckarten.tour_suggestions.TourSuggestionCollectionViewController
import de.velviren.adfckarten.tracks.BuiltinTracksViewController
import de.velviren.adfckarten.tracks.RegionTracksViewController
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackDetailViewController
import de.velviren.adfckarten.tracks.UserTracksStore

import org.osmdroid.util.GeoPoint

/**
 * context is taken once from navigationController and is used for strings, dialogs and progress
 * indicators throughout.
 */
class MapActions(val navigationController: NavigationController, val mapViewController: OsmdroidMapViewController) {
    private val context: Context = navigationController.context

    fun showProfile(fromView: View) {
        val delegate = object : ProfileViewController.Delegate {
            override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
                return mapViewController.activeTrackInfoProperty
            }

            // An empty recording is finished and its result ignored. Otherwise finish() runs only
            // after the user confirms.
            override fun finishTrackRecording() {
                fun finish() {
                    // The track returned by finish() gets a fallback name only when its own name
                    // is null, so a name set during recording is kept.
                    val track = TrackRecorder.shared().finish()
                    track.name = track.name ?: context.getString(R.string.recorded_track)
                    val userTrack = UserTrack(track, TrackRecorder.shared().description)
                    // The store call runs inside showProgress. The id delivered to onSuccess is
                    // converted by activeTrackId(id) into the identifier that ActiveTrackInfo
                    // expects.
                    context.showProgress(R.string.saving) { UserTracksStore.shared().addItem(userTrack) }.onSuccess { id ->
                        val activeTrack = ActiveTrackInfo(UserTracksStore.shared().activeTrackId(id), userTrack.track)
                        mapViewController.activeTrackInfoProperty.value = activeTrack

                        // isNew = true marks this detail screen as showing a freshly saved track.
                        // Its showTrack callback sets activeTrack again before switching to the
                        // map, so the saved track becomes active even if another one was chosen in
                        // between.
                        val userTrackView = UserTrackDetailViewController(navigationController, id, userTrack, isNew = true).apply {
                            showTrack = {
                                mapViewController.activeTrackInfoProperty.value = activeTrack
                                mapViewController.showMap()
                            }
                        }
                        navigationController.pushViewControllerAnimated(userTrackView)
                    }
                }
                // An empty recording is discarded without asking
                if (TrackRecorder.shared().isEmpty()) TrackRecorder.shared().finish() else context.confirm(R.string.really_finish_recording) { finish() }
            }

            override fun createMarker(location: GeoLocation) {
                this@MapActions.createMarker(location)
            }

            override fun showMarker(userLocationItem: UserLocationItem) {
                this@MapActions.showMarker(userLocationItem)
            }

            // Passing null clears the active track and its display but leaves the current screen
            // open. A non-null track also brings the map to the front.
            override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
                activeTrackProperty().value = activeTrackInfo
                mapViewController.showTrack(activeTrackInfo)
                if (activeTrackInfo != null) mapViewController.showMap()
            }
        }
        mapViewController.showViewController(fromView) { ProfileViewController(it, delegate) }
    }

    fun showLegend(fromView: View) {
        mapViewController.showViewController(fromView) { LegendViewController(it) }
    }

    fun showShop(fromView: View) {
        val delegate = object : ShopViewController.Delegate {
            // Map descriptions without a center are ignored, so the map does not move.
            override fun show(mapDescription: MapDescription) {
                mapDescription.center?.let { animateTo(GeoPoint(it.latitude, it.longitude)) }
            }

            override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
                return mapViewController.activeTrackInfoProperty
            }
        }
        mapViewController.showViewController(fromView) { ShopLoadingViewController(it, delegate) }
    }

    fun showMapDetails(shopData: ShopData, mapDescription: MapDescription, fromView: View) {
        mapViewController.showViewController(fromView) {
            MapDetailViewController(it, shopData, mapDescription, true).apply {
                // Purchasing calls the purchase service, and its completion block leads into the
                // same confirmed download that the download button uses. update downloads directly
                // without ShopUtil.confirmDownload.
                purchase =  { App.shared.purchaseService.purchase(context, mapDescription) { ShopUtil.confirmDownload(context, mapDescription) } }
                show = { mapDescription.center?.let { animateTo(GeoPoint(it.latitude, it.longitude)) } }
                download = { ShopUtil.confirmDownload(context, mapDescription) }
                update = { ShopUtil.download(context, mapDescription) }
                // fromView is captured here, so the region tracks screen opens anchored at the
                // same view as this detail screen.
                showTracks = { showTracksFor(mapDescription, fromView) }
            }
        }
    }

    fun showTracks(fromView: View) {
        val delegate = object : BuiltinTracksViewController.Delegate {
            override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
                return mapViewController.activeTrackInfoProperty
            }
            override fun selectedMapProperty(): Property<MapDescription?> {
                return App.shared.selectedMapProperty
            }
            // The map is shown first, and the shop is then anchored at mapView rather than at the
            // view that opened the tracks list.
            override fun showShop() {
                mapViewController.showMap()
                this@MapActions.showShop(mapViewController.mapView)
            }
        }
        mapViewController.showViewController(fromView) { BuiltinTracksViewController(it, delegate) }
    }

    fun showTrackSuggestions(fromView: View) {
        val url = Config.shared.tourSuggestions.url
        // "root" is the identifier handed to the collection for its top level. The staging variant
        // below differs only in URL and identifier.
        mapViewController.showViewController(fromView) { TourSuggestionCollectionViewController(it, url, "root") }
    }

    fun showTrackSuggestionsStaging(fromView: View) {
        val stagingUrl = Config.shared.tourSuggestions.stagingUrl
        mapViewController.showViewController(fromView) { TourSuggestionCollectionViewController(it, stagingUrl, "root-staging") }
    }

    fun planRoute(fromView: View) {
        // The hint is made multi-line and centered, and its width is fixed to px(200f) with
        // wrap-content height. Long hint text therefore wraps inside the popover instead of
        // widening it.
        val view = AppStyle.contentTextView(context, R.string.planning_hint).withPaddingDp(largeSpaceDp, largeSpaceDp, largeSpaceDp, largeSpaceDp)
        with(view) { isSingleLine = false; gravity = Gravity.CENTER }
        val viewSize = view.context.px(200f)
        view.layoutParams = ViewGroup.LayoutParams(viewSize, ViewGroup.LayoutParams.WRAP_CONTENT)
        Popover(view).show(fromView)
    }

    fun showTracksFor(mapDescription: MapDescription, fromView: View) {
        val delegate = object : RegionTracksViewController.Delegate {

            override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
                return mapViewController.activeTrackInfoProperty
            }
        }
        mapViewController.showViewController(fromView) { RegionTracksViewController(it, mapDescription, delegate) }
    }

    fun showMarker(userLocationItem: UserLocationItem) {
        mapViewController.showMap()
        // Callers don't need to switch screens themselves, because the map is shown before it
        // animates to the item's coordinates.
        animateTo(GeoPoint(userLocationItem.lat, userLocationItem.lon))
    }

    /**
     * The marker is stored immediately with the untitled name and empty strings for the
     * identifier-like fields. It is not renamed in a dialog first. The item delivered by
     * onSuccess, rather than the local one, goes to the detail screen.
     */
    fun createMarker(location: GeoLocation) {
        val item = UserLocationItem("", location.latitude, location.longitude, context.getString(R.string.untitled), null)
        val details = UserLocation("", null)
        context.showProgress("") { UserLocationsStore.shared().addItem(item, details) }.onSuccess { showMarkerDetails(it, details) }
    }

    fun showMarkerDetails(item: UserLocationItem, details: UserLocation) {
        // onShow reuses showMarker, so the button on the detail screen returns to the map and
        // centers on this item.
        val markerDetails = MarkerDetailViewController(navigationController, item, details).also {
            it.onShow = { showMarker(item) }
        }
        navigationController.pushViewControllerAnimated(markerDetails)
    }

    @Suppress("unused")
    fun createMarkerOld(location: GeoLocation) {
        val input = EditText(context).apply {
            isSingleLine = true
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)
            setHint(R.string.name)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) post {
                    (this@MapActions.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
        AlertDialog.Builder(context).setTitle(R.string.new_marker).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _->
                val item = UserLocationItem("", location.latitude, location.longitude, input.text.toString(), null)
                val details = UserLocation("", null)
                context.showProgress("") { UserLocationsStore.shared().addItem(item, details) }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->

            }
            .show()
        input.requestFocus()
    }

    /**
     * If either autoscroll or compass mode is on, both are switched off and state.update() is
     * called once. When neither is on, update() is skipped. Only then does the map animate, so the
     * target point is reached with both modes off.
     */
    private fun animateTo(geoPoint: GeoPoint) {
        val state = mapViewController.state
        if( state.autoscrollMode  || state.compassMode ) {
            state.autoscrollMode  = false
            state.compassMode  = false
            state.update()
        }
        mapViewController.animateTo(geoPoint)
    }
}
