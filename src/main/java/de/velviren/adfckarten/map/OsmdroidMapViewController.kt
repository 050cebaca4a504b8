/*
 * Builds and runs the main osmdroid map screen. It stacks a downloaded OSM tile layer, region
 * outlines, a geoTiff layer fed by the InstalledMaps tile packages and region labels, then the
 * position marker, a tap and long-press handler and the routing overlay, and lays toolbars, search
 * and small control buttons over the map in a ConstraintLayout. Location and heading arrive
 * through setCurrentLocation and setCurrentHeading and are kept in State, where
 * updateMapLocationAndRotation turns the compass and autoscroll flags into camera moves. Settings
 * properties, shop data and the active track reach the map through Bindings, while an observer on
 * the app-wide map change observable swaps the geoTiff overlay in place. Single taps slide two
 * view groups out of and back into sight, and other pages open pushed on phones or in a popover on
 * tablets.
 */
package de.velviren.adfckarten.map

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.isTablet
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.smallSpaceDp
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.bottomSide
import de.ralrolix.androidutilkotlin.layout.buildLayout
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.leftSide
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.rightSide
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.layout.topSide
import de.ralrolix.androidutilkotlin.layout.updateContainerView
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.androidutilkotlin.single_activity_app.ViewController
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.points
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.location_search.LocationSearch
import de.velviren.adfckarten.location_search.SearchViewComponent
import de.velviren.adfckarten.location_search.SearchViewController
import de.velviren.adfckarten.markers.UserLocation
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.routing.RoutingController
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackDetailViewController
import de.velviren.adfckarten.tracks.UserTrackItem
import de.velviren.adfckarten.tracks.UserTracksStore

import java.util.EnumSet
import java.util.Observer

import kotlin.math.roundToInt

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.IRegisterReceiver
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.modules.MapTileDownloader
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck
import org.osmdroid.tileprovider.modules.TileWriter
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

/**
 * All wiring happens in init, and the order of its overlays.add calls is the drawing order,
 * because osmdroid draws later overlay entries above earlier ones.
 */
class OsmdroidMapViewController(
    val activity: Activity,
    val navigationController: NavigationController
) : ViewController(activity) {

    /**
     * Holds the two mode flags and the latest sensor values. Assigning them changes nothing on
     * screen until update() is called, which runs updateState to swap the compass button, refresh
     * the bottom toolbar and re-aim the camera.
     */
    inner class State {
        /**
         * When true the camera follows the location and turns with the heading;
         * compassButtonClicked turning it on also sets autoscrollMode.
         */
        var compassMode: Boolean = false

        /**
         * Read only while compass mode is off: if true, each camera update re-centres on the
         * current location. turnOffAutoscrolling clears it together with compassMode.
         */
        var autoscrollMode: Boolean = false

        /**
         * Null before the first fix and after setCurrentLocation(null); both camera branches skip
         * moving while it is null.
         */
        var currentLocation: Location? = null

        /**
         * Stays null until the first setCurrentHeading call, and until then compass mode neither
         * moves nor rotates the map.
         */
        var currentHeading: Double? = null

        fun update() {
            updateState()
        }
    }

    val state = State()
    /**
     * True only while a finger is down on the map. setCurrentLocation then leaves the camera alone
     * so following does not fight the gesture, and pointer-up clears it and re-aims the camera
     * once.
     */
    private var isAutoScrollingDisabled = false

    val actions: MapActions
    /**
     * A binding in init passes each new value to showTrack, so assigning null here removes the
     * drawn track and a non-null value draws and zooms to it.
     */
    val activeTrackInfoProperty = Property<ActiveTrackInfo?>(null)
    private val bindings = Bindings()
    private val trackOverlayManager: TrackOverlayManager
    private val currentLocationMarker: Marker
    private val routingController: RoutingController
    val mapView: AppMapView
    /**
     * Replaced by mapChangedObserver whenever the map packages change, so any code must read this
     * field fresh instead of keeping the old overlay.
     */
    private var geoTiffOverlay: TilesOverlay
    internal val infoWindow: MarkerInfoWindow

    private val attributionController: MapAttributionController
    private val layersController: MapLayersController
    private val osmMapWarningController: OSMMapWarningController
    private val saveMapStateController: SaveMapStateController
    /**
     * Removed by the activity when it is destroyed, so the app-wide observable does not keep it.
     */
    internal val mapChangedObserver: Observer

    /**
     * Views that hideBars slides up by the top bar's height; they are listed after the layout is
     * built in init.
     */
    private val topViews: List<View>
    /**
     * Views that hideBars slides down by the bottom toolbar's height, moved as one group with
     * topViews.
     */
    private val bottomViews: List<View>
    /**
     * Length in milliseconds of both the hide and the show animation.
     */
    private val hideShowDelayMS = 250L

    val topBar: MapTopToolbar
    val bottomToolbar: MapBottomToolbar
    private val compassButtonOff: ImageButton
    private val compassButtonOn: ImageButton
    private val compassButtonContainer: FrameLayout
    private val tachoButton: ImageButton
    private val tachoButtonContainer: FrameLayout

    private val tachoView: TachoView
    private val searchViewController: SearchViewController
    private val searchViewComponent: SearchViewComponent

    /**
     * Puts the camera back to the state the SaveMapStateController holds each time the page comes
     * on screen.
     */
    override fun didAppear() {
        super.didAppear()
        saveMapStateController.restoreState()
    }

    /**
     * Calls dispose on the toolbar, the bindings and every sub-controller each time the page is
     * about to leave the screen.
     */
    override fun willDisappear() {
        super.willDisappear()
        bottomToolbar.dispose()
        bindings.dispose()
        layersController.dispose()
        attributionController.dispose()
        osmMapWarningController.dispose()
        saveMapStateController.dispose()
    }

    init {

        val smallSpace = AppStyle.config.smallSpaceDp

        compassButtonOff = AppStyle.tintedButton(activity, R.drawable.ic_compass) {
            compassButtonClicked()
        }
        compassButtonOn = AppStyle.tintedButton(activity, R.drawable.ic_compass_active) {
            compassButtonClicked()
        }
        compassButtonContainer = AppViews.mapOverlayView(activity, null)

        // Without a compass sensor the compass button container is gone, so compass mode cannot be
        // switched on from this screen.
        val isCompassAvailable =
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        compassButtonContainer.setVisibleOrGone(isCompassAvailable)

        tachoButton = AppStyle.tintedButton(activity, R.drawable.tacho) {
            showTacho()
        }
        // Wraps the tacho button in a rounded, tinted box inside a padded FrameLayout whose
        // LinearLayout params use left gravity.
        tachoButtonContainer = activity.let { content ->

            val cornerRadiusDp = AppStyle.config.smallCornerRadiusDp
            val cornerContainer = RoundedCornerLayout(content, cornerRadiusDp).apply {
                setBackgroundColor(AppViews.overlayBackgroundColor)
                addView(tachoButton, LayoutParamConstants.wrapWrap)
            }
            FrameLayout(content).apply {
                setPaddingDp(smallSpace, smallSpace, smallSpace, smallSpace)
                addView(cornerContainer, LayoutParamConstants.wrapWrap)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.LEFT
                }
            }
        }

        // The second callback opens a track detail page; its showTrack action sets the active
        // track and pops back to the map, where the binding on activeTrackInfoProperty draws it.
        tachoView = TachoView(
            activity,
            {
                // Brings the tacho button back when the TachoView signals through its first
                // callback, undoing what showTacho did.
                tachoButtonContainer.visibility = View.VISIBLE
            },
            { item, track ->
                val trackDetailViewController = UserTrackDetailViewController(
                    navigationController, item, track, true
                )
                trackDetailViewController.showTrack = {
                    activeTrackInfoProperty.value = ActiveTrackInfo(UserTracksStore.shared().activeTrackId(item), track.track)
                    showMap()
                }
                navigationController.pushViewControllerAnimated(trackDetailViewController)
            }
        )

        val textField = AppStyle.searchTextField(
            activity,
            activity.getString(R.string.location_name),
            bordered = true
        )
        // Picking a result only drops a marker and pans (showSearchLocation), while the
        // component's own callback opens the navigate menu for that place.
        searchViewController = SearchViewController(textField)
        searchViewController.onLocationSelected = { showSearchLocation(it, searchViewController) }
        searchViewComponent = SearchViewComponent(activity, searchViewController) { location ->
            navigateWithSearchLocation(location)
        }

        // The actions object and both toolbars receive this controller, so they must be built
        // before any code calls bottomToolbar.update.
        actions = MapActions(navigationController, mapViewController = this)
        topBar = MapTopToolbar(navigationController, this, textField, searchViewController)
        bottomToolbar = MapBottomToolbar(navigationController, this, actions)

        // Tile sources take whole zoom levels, so the fractional maximum is rounded; for example,
        // 18.4 becomes 18 and 18.5 becomes 19.
        val maxZoom = Config.shared.maxZoomLevelFractional.roundToInt()
        // OSM layer with zoom levels from 0 to the rounded maximum, 256-pixel tiles and a .png
        // extension.
        val osmTileSource = object : XYTileSource(
            "OSM", 0, maxZoom, 256, ".png",
            arrayOf("https://tile.openstreetmap.org/")
        ) {}
        // Lets osmdroid tile modules register their broadcast receivers on the activity; every
        // provider array below shares this one instance.
        val registerReceiver = object : IRegisterReceiver {
            override fun registerReceiver(aReceiver: BroadcastReceiver, aFilter: IntentFilter): Intent? {
                return activity.registerReceiver(aReceiver, aFilter)
            }

            override fun unregisterReceiver(aReceiver: BroadcastReceiver) {
                activity.unregisterReceiver(aReceiver)
            }

            override fun destroy() {
            }
        }
        // Feeds the OSM overlay: the filesystem module is tried before the downloader, and the
        // downloader stores fetched tiles through the TileWriter and checks network availability
        // first.
        val maxZoomLevelTileProvider = MapTileProviderArray(
            osmTileSource,
            registerReceiver, arrayOf(
                MapTileFilesystemProvider(
                    registerReceiver,
                    osmTileSource
                ),
                MapTileDownloader(
                    osmTileSource, TileWriter(),
                    NetworkAvailabliltyCheck(activity)
                )
            )
        )
        // A var because mapChangedObserver detaches it and builds a new one for the current
        // packages.
        var geoTiffTileProvider = AppMapTileProvider(
            activity,
            InstalledMaps.shared().tilePackages
        )
        val tileProvider = MapTileProviderArray(
            TileSource(), registerReceiver,
            arrayOf(geoTiffTileProvider)
        )
        // The map view's own provider has no modules, so it supplies no tiles itself; every
        // visible tile comes from the tile overlays added after the view.
        val libTileProvider = MapTileProviderArray(
            TileSource(),
            registerReceiver,
            emptyArray<MapTileModuleProviderBase>()
        )

        mapView = AppMapView(activity, libTileProvider).apply {
            // Both overlay providers report finished tiles to the map view's handler, so the view
            // redraws as their tiles arrive.
            maxZoomLevelTileProvider.tileRequestCompleteHandlers.add(tileRequestCompleteHandler)
            tileProvider.tileRequestCompleteHandlers.add(tileRequestCompleteHandler)

            // Any user pan ends compass and autoscroll modes.
            setOnUserScroll {
                turnOffAutoscrolling()
            }
            // Ends any camera animation in progress and blocks location-driven camera moves while
            // the finger is down.
            setOnPointerDown {
                controller.stopAnimation(true)
                isAutoScrollingDisabled = true
            }
            setOnPointerUp {
                // Re-enables following and re-aims the camera once, so a location that arrived
                // during the gesture is applied.
                isAutoScrollingDisabled = false
                updateMapLocationAndRotation()
            }

            // The lower zoom limit comes from the whole-number Config value and the upper limit
            // from the fractional one; the OSM binding below may lower the upper limit again.
            minZoomLevel = Config.shared.minZoomLevel.toDouble()
            maxZoomLevel = Config.shared.maxZoomLevelFractional
            controller.zoomTo(6.0)
            controller.setCenter(GeoPoint(48.143246, 11.572702))
            controller.animateTo(GeoPoint(48.143246, 11.572702))
            setMultiTouchControls(true)
            // Built-in zoom buttons stay hidden; zooming is by multi-touch only.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

            // limit the panning
            setScrollableAreaLimitDouble(BoundingBox(59.3759, 25.0449, 36.2764, -4.4864))

            // Tiles that are still loading show in the content background colour, lines included,
            // instead of osmdroid's default grid.
            overlayManager.tilesOverlay.loadingBackgroundColor = AppStyle.config.contentBackgroundColor
            overlayManager.tilesOverlay.loadingLineColor = AppStyle.config.contentBackgroundColor
        }

        // Added first, so OSM tiles form the bottom layer.
        val mapOverlay = TilesOverlay(maxZoomLevelTileProvider, activity)
        mapView.overlays.add(mapOverlay)

        // Outlines sit between the OSM tiles and the geoTiff layer; the labels added after the
        // geoTiff layer share the same visibility setting.
        val regionBoundariesOverlay = KMLOverlay(
            activity,
            EnumSet.of(KMLOverlay.Content.outline)
        )
        mapView.overlays.add(regionBoundariesOverlay)

        // The geoTiff layer's place in the overlay list is what mapChangedObserver keeps when it
        // swaps the overlay.
        geoTiffOverlay = TilesOverlay(tileProvider, activity)
        mapView.overlays.add(geoTiffOverlay)

        // show in front of geoTiff, but behind routes etc
        val regionLabelsOverlay = KMLOverlay(activity, EnumSet.of(KMLOverlay.Content.label))
        mapView.overlays.add(regionLabelsOverlay)

        // Both region overlays follow the one setting, and invalidate redraws at once instead of
        // waiting for the next map move.
        bindings.add(Settings.shared().regionBoundariesLayerVisibleProperty) { visible: Boolean ->
            regionBoundariesOverlay.isEnabled = visible
            regionLabelsOverlay.isEnabled = visible
            mapView.invalidate()
        }
        // Writes to geoTiffOverlay as the field stands when the setting changes, so it also
        // reaches an overlay rebuilt by mapChangedObserver.
        bindings.add(Settings.shared().geoTiffLayerVisibleProperty) { visible: Boolean ->
            geoTiffOverlay.isEnabled = visible
            mapView.invalidate()
        }
        // Showing OSM restores the full zoom limit. Hiding it zooms out to the geoTiff maximum
        // first, so the camera is never left deeper than the lowered limit, and then lowers the
        // limit.
        bindings.add(Settings.shared().osmLayerVisibleProperty) { visible: Boolean ->
            if (visible) {
                mapView.maxZoomLevel = Config.shared.maxZoomLevelFractional
            } else {
                if (mapView.zoomLevelDouble > Config.shared.maxGeoTiffZoomLevelFractional) {
                    mapView.controller.zoomTo(Config.shared.maxGeoTiffZoomLevelFractional)
                }
                mapView.maxZoomLevel = Config.shared.maxGeoTiffZoomLevelFractional
            }
            mapOverlay.isEnabled = visible
            mapView.invalidate()
        }

        // Rebuilds the geoTiff layer when the set of installed maps changes. It does nothing if
        // the overlay is not in the list, and otherwise removes it, detaches the old provider and
        // builds a new provider and overlay for the current packages.
        mapChangedObserver = Observer { _, _ ->
            val index = mapView.overlays.indexOf(geoTiffOverlay)
            if (index < 0) {
                return@Observer
            }
            mapView.overlays.removeAt(index)
            geoTiffTileProvider.detach()
            geoTiffTileProvider = AppMapTileProvider(activity, InstalledMaps.shared().tilePackages)
            // The new provider array gets the map view's tile handler, as at startup, so its tiles
            // trigger redraws.
            geoTiffOverlay = TilesOverlay(
                MapTileProviderArray(
                    TileSource(),
                    registerReceiver,
                    arrayOf(geoTiffTileProvider)
                ).apply { tileRequestCompleteHandlers.add(mapView.tileRequestCompleteHandler) },
                activity
            )
            // Takes the current setting, since the new overlay would not otherwise carry the old
            // one's enabled flag.
            geoTiffOverlay.isEnabled = Settings.shared().geoTiffLayerVisibleProperty.value
            // Reinserted at the old index so it stays between the outlines and the labels.
            mapView.overlays.add(index, geoTiffOverlay)
            // Re-setting the same centre makes the map ask for tiles again from the new provider.
            mapView.controller.setCenter(mapView.mapCenter)
            mapView.postInvalidate()
        }
        // The activity removes this observer on destroy, as the field comment says.
        GlobalMapChangedObservable.shared.addObserver(mapChangedObserver)

        // Shop data updates are handed to a helper that gets both region overlays and this
        // controller.
        bindings.add(App.shared.shopDataLoader.shopDataObservable,
            OsmdroidMapViewControllerShopDataUpdate(regionBoundariesOverlay, regionLabelsOverlay, this))

        // One info window is shared by the user-location markers and the search marker; its
        // navigate action opens the navigate menu for the tapped point.
        infoWindow = InfoWindowImpl(mapView) { geoPoint ->
            navigateWithPoint(geoPoint)
        }

        // Centred on the fix and hidden at 0,0 until setCurrentLocation gets a non-null location.
        currentLocationMarker = Marker(mapView).apply {
            icon = activity.resources.getDrawable(R.drawable.marker_current_location)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            position = GeoPoint(0.0, 0.0)
            setVisible(false)
        }
        // Added above the tile layers and region labels, so the position dot is never covered by
        // tiles.
        mapView.overlays.add(currentLocationMarker)

        trackOverlayManager = TrackOverlayManager(mapView)
        // showTrack runs for every value the property takes, null included.
        bindings.add(activeTrackInfoProperty) {
            showTrack(it)
        }

        RecordedTrackOverlayManager(mapView)

        val routingDelegate: RoutingController.Delegate = object: RoutingController.Delegate {
            // Autoscroll is turned off first so a location update does not pull the camera away
            // from the route it is about to frame.
            override fun onTrackComputed(track: Track) {
                turnOffAutoscrolling()
                val geoPoints = track.points().map { location ->
                    GeoPoint(location.latitude, location.longitude)
                }
                // Zooms only when the track has points, padding the frame by the page margin plus
                // the toolbar height, converted to pixels.
                if (geoPoints.isNotEmpty()) {
                    mapView.zoomToBoundingBox(
                        BoundingBox.fromGeoPoints(geoPoints), true,
                        mapView.px(AppStyle.config.pageMarginDp + AppStyle.config.toolbarHeightDp)
                    )
                }
            }

            override fun showMapDetails(shopData: ShopData, mapDescription: MapDescription) {
                actions.showMapDetails(shopData, mapDescription, fromView = mapView)
            }

            override fun showSubscriptionOptions() {
                showViewController(mapView) { OsmdroidMapViewControllerSubscriptionPage(it) }
            }

            // Wraps the route in a user track with an empty description, saves it and then opens
            // its detail page through createUserTrack.
            override fun saveTrack(track: Track) {
                val userTrack = UserTrack(track, description = "")
                createUserTrack(userTrack)
            }
        }
        routingController = RoutingController(mapView,
            routingDelegate)

        // The hidden flag lives in this receiver and records whether a tap has slid the bars away;
        // hideBars and showBars are not called from anywhere else here.
        val mapEventsReceiver = object: MapEventsReceiver {
            private var hidden = false

            // A new menu manager is built for each long press, and the handler's result tells
            // osmdroid whether the gesture was consumed.
            override fun longPressHelper(p: GeoPoint): Boolean {
                return MapContextMenuManager(
                    activity,
                    routingController,
                    { shopData: ShopData, mapDescription: MapDescription ->
                        actions.showMapDetails(shopData, mapDescription, fromView = mapView)
                    },
                    { showViewController(mapView) { OsmdroidMapViewControllerSubscriptionPage(it) } },
                    OsmdroidMapViewControllerRoutingNotesAction(this@OsmdroidMapViewController),
                    { location: GeoLocation -> actions.createMarker(location) }
                ).handleGesture(mapView, p)
            }

            private fun createMarker(p: GeoPoint) {
                val editText = EditText(activity)
                editText.setSingleLine(true)
                editText.textSize = AppStyle.config.mediumTextSize
                editText.setTextColor(AppStyle.config.contentTextColor)
                editText.setHint(R.string.name)
                // open the soft keyboard as soon as the name field gets the focus
                editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        val inputMethodManager =
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                AlertDialog.Builder(activity)
                    .setTitle(R.string.new_marker)
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val name = editText.text.toString()
                        val userLocationItem = UserLocationItem(
                            id = "",
                            lat = p.latitude,
                            lon = p.longitude,
                            name = name,
                            thumbnailImage = null
                        )
                        val userLocation = UserLocation("", null)
                        activity.showProgress("", OsmdroidMapViewControllerAddUserLocation(userLocationItem, userLocation))
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                    }
                    .show()
                editText.requestFocus()
            }

            // Checks run in a fixed order and only the first that applies acts: close an open
            // routing info window, else bring back hidden bars, else dismiss a focused search with
            // results showing, else hide the bars. Returning true consumes every tap.
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                if (routingController.overlay.infoWindow.isOpen) {
                    routingController.overlay.infoWindow.close()
                } else if (hidden) {
                    showBars()
                    hidden = false
                } else if (topBar.isSearchFieldFocused &&
                    searchViewComponent.controller.showResultsProperty.value) {
                    clearSearchFieldFocusAndHideKeyboard()
                    searchViewComponent.controller.showResultsProperty.value = false
                } else {
                    hideBars()
                    hidden = true
                }
                return true
            }
        }
        mapView.overlays.add(MapEventsOverlay(mapEventsReceiver))

        // Tapping a user marker loads its full record under a progress indicator and opens the
        // detail page only if the load succeeds.
        UserLocationMarkerManager(mapView, infoWindow) { item ->
            val userLocationLoading = mapView.context.showProgress(
                R.string.loading
            ) { UserLocationsStore.shared().load(item.id) }
            userLocationLoading.onSuccess { userLocation -> actions.showMarkerDetails(item, userLocation) }
        }.apply {
            // Dragging writes the new coordinates straight into the marker's item and saves that
            // item under a progress indicator.
            onMarkerDraggedTo = { marker, point ->
                val userLocationItem = marker.userLocationItem
                userLocationItem.lat = point.latitude
                userLocationItem.lon = point.longitude
                mapView.context.showProgress(R.string.saving, OsmdroidMapViewControllerSaveUserLocation(userLocationItem))
            }
        }

        // Added after the MapEventsOverlay, so it is drawn above it, and osmdroid offers touch
        // events to later overlays first.
        mapView.overlays.add(routingController.overlay)

        attributionController = MapAttributionController(activity)

        // The scale bar reads the map view and sits in a map overlay container pinned above the
        // bottom toolbar.
        val scaleViewContainer = AppViews.mapOverlayView(
            activity,
            ScaleView(mapView)
        )

        val layersControllerDelegate: MapLayersController.Delegate = object : MapLayersController.Delegate {
            override fun showLegend(fromView: View) {
                actions.showLegend(fromView)
            }

            override fun showShop() {
                actions.showShop(fromView = mapView)
            }
        }
        layersController = MapLayersController(activity, layersControllerDelegate)

        // The warning controller's action opens the layers panel.
        osmMapWarningController = OSMMapWarningController(mapView) {
            layersController.showLayers()
        }

        // Saves camera state as the map moves; didAppear later calls restoreState on it.
        saveMapStateController = SaveMapStateController(mapView)

        // The map fills the whole layout and every other view floats over it, with the pins
        // deciding the stacking.
        this.view = ConstraintLayout(activity).buildLayout { layout ->
            // map
            layout.addSubviewAndPin(mapView, true, true)
                .left(layout.view.leftSide)
                .right(layout.view.rightSide)
                .top(layout.view.topSide)
                .bottom(layout.view.bottomSide)

            // top bars
            layout.addSubviewAndPin(topBar, true, false)
                .left(layout.view.leftSide)
                .right(layout.view.rightSide)
                .top(layout.view.topSide)
            // The routing info panel hangs below the top bar, inset on both sides.
            layout.addSubviewAndPin(routingController.infoViewOverlay, true, false)
                .left(layout.view.leftSide, mediumSpaceDp)
                .right(layout.view.rightSide, mediumSpaceDp)
                .top(topBar.bottomSide, smallSpaceDp)

            // Marks the lower edge of whichever is lower, the top bar or the routing info panel,
            // so the tacho views never overlap either one.
            val topBarrier = Barrier(activity).apply {
                id = layout.id()
                type = Barrier.BOTTOM
                referencedIds = intArrayOf(topBar.id, routingController.infoViewOverlay.id)
                allowsGoneWidget = false
            }
            layout.view.addView(topBarrier)

            // tacho view
            layout.addSubviewAndPin(tachoButtonContainer)
                .left(layout.view.leftSide, AppStyle.config.smallSpaceDp)
                .top(topBarrier.bottomSide, AppStyle.config.smallSpaceDp)
            // The tacho view and its button share the same top anchor below the barrier; only one
            // of them is visible at a time.
            layout.addSubviewAndPin(tachoView, true, false)
                .left(layout.view.leftSide, AppStyle.config.smallSpaceDp)
                .right(layout.view.rightSide, AppStyle.config.smallSpaceDp)
                .top(topBarrier.bottomSide, AppStyle.config.smallSpaceDp)

            // bottom bars
            layout.addSubviewAndPin(bottomToolbar, true, false)
                .left(layout.view.leftSide)
                .right(layout.view.rightSide)
                .bottom(layout.view.bottomSide)
            layout.addSubviewAndPin(scaleViewContainer)
                .left(layout.view.leftSide, AppStyle.config.smallSpaceDp)
                .bottom(bottomToolbar.topSide, AppStyle.config.smallSpaceDp)
            // Stacked from the bottom: toolbar, then the scale bar, then the compass button; the
            // layers button lines up with the compass button's bottom edge.
            layout.addSubviewAndPin(compassButtonContainer)
                .left(layout.view.leftSide, AppStyle.config.smallSpaceDp)
                .bottom(scaleViewContainer.topSide, AppStyle.config.smallSpaceDp)
            layout.addSubviewAndPin(attributionController.view)
                .right(layout.view.rightSide, AppStyle.config.smallSpaceDp)
                .bottom(bottomToolbar.topSide, 0.0f)
            layout.addSubviewAndPin(layersController.layerOverlayButton)
                .right(layout.view.rightSide, AppStyle.config.smallSpaceDp)
                .bottom(compassButtonContainer.bottomSide)

            // Search results open as a fixed 250 dp panel just below the top bar, added last so it
            // covers the other overlays.
            layout.addSubviewAndPin(searchViewComponent.view, true, false)
                .left(layout.view.leftSide)
                .right(layout.view.rightSide)
                .top(topBar.bottomSide)
                .heightDp(250f)
        }

        // Built after the layout, since the routing panel and the controllers' views must already
        // exist.
        topViews = listOf(topBar, tachoButtonContainer, tachoView, routingController.infoViewOverlay)
        bottomViews = listOf(bottomToolbar, scaleViewContainer, compassButtonContainer, attributionController.view, layersController.layerOverlayButton)

        // Runs once at the end so the compass button container holds its off button and the
        // toolbar matches the initial flags.
        updateState()
    }

    /**
     * Also closes the keyboard and search results so they do not stay on screen over the hidden
     * bars.
     */
    private fun hideBars() {
        clearSearchFieldFocusAndHideKeyboard()
        searchViewComponent.controller.showResultsProperty.value = false

        // Distances come from the bar heights at animation time: top views move up by the top
        // bar's height and bottom views down by the bottom toolbar's height.
        val animators = topViews.map {
            ObjectAnimator.ofFloat(it, "translationY", -topBar.height.toFloat())
        } + bottomViews.map {
            ObjectAnimator.ofFloat(it, "translationY", bottomToolbar.height.toFloat())
        }
        AnimatorSet().apply {
            playTogether(animators)
            duration = hideShowDelayMS
            start()
        }
    }

    private fun clearSearchFieldFocusAndHideKeyboard() {
        topBar.hideKeyboard()
    }

    /**
     * Returns every view to a translation of zero, undoing hideBars whatever height was used then.
     */
    private fun showBars() {
        val animators = topViews.map {
            ObjectAnimator.ofFloat(it, "translationY", 0f)
        } + bottomViews.map {
            ObjectAnimator.ofFloat(it, "translationY", 0f)
        }
        AnimatorSet().apply {
            playTogether(animators)
            duration = hideShowDelayMS
            start()
        }
    }

    /**
     * Stores the fix, moves or hides the marker, refreshes an open info window with the new
     * location, and re-aims the camera unless a finger is on the map.
     */
    fun setCurrentLocation(currentLocation: Location?) {
        state.currentLocation = currentLocation
        if (currentLocation != null) {
            val geoPoint = GeoPoint(currentLocation)
            currentLocationMarker.position = geoPoint
            currentLocationMarker.setVisible(true)
            mapView.invalidate()
        } else {
            currentLocationMarker.position = GeoPoint(0.0, 0.0)
            currentLocationMarker.setVisible(false)
        }
        // Only an info window that is an InfoWindowImpl receives the location; other types are
        // skipped.
        if (infoWindow.isOpen) {
            (infoWindow as? InfoWindowImpl)?.updateLocation(currentLocation)
        }
        if (!isAutoScrollingDisabled) {
            updateMapLocationAndRotation()
        }
    }

    /**
     * Unlike setCurrentLocation, this re-aims the camera even while a finger is down.
     */
    fun setCurrentHeading(heading: Double) {
        state.currentHeading = heading
        updateMapLocationAndRotation()
    }

    fun animateTo(geoPoint: GeoPoint) {
        mapView.controller.animateTo(geoPoint)
    }

    /**
     * A non-null track is drawn, autoscroll is turned off so following does not pull the view
     * away, and the map zooms to the track's points if there are any; null only removes the drawn
     * track.
     */
    fun showTrack(trackInfo: ActiveTrackInfo?) {
        if (trackInfo != null) {
            trackOverlayManager.track = trackInfo.track
            turnOffAutoscrolling()
            if (trackOverlayManager.points.isNotEmpty()) {
                mapView.zoomToBoundingBox(
                    BoundingBox.fromGeoPoints(trackOverlayManager.points), true,
                    mapView.px(AppStyle.config.pageMarginDp + AppStyle.config.toolbarHeightDp)
                )
            }
        } else {
            trackOverlayManager.track = null
        }
    }

    /**
     * The detail page opens only after the save succeeds, with the item the save returns.
     */
    private fun createUserTrack(userTrack: UserTrack) {
        val userTrackSaving = mapView.context.showProgress(
            R.string.saving, OsmdroidMapViewControllerCreateUserTrack(userTrack)
        )
        userTrackSaving.onSuccess { userTrackItem ->
            showUserTrackDetail(userTrackItem, userTrack)
        }
    }

    /**
     * The showTrack action sets the active track and returns to the map, the same flow as the
     * TachoView callback in init.
     */
    private fun showUserTrackDetail(item: UserTrackItem, track: UserTrack) {
        val trackDetailViewController =
            UserTrackDetailViewController(navigationController, item, track, true)
        trackDetailViewController.showTrack = {
            activeTrackInfoProperty.value = ActiveTrackInfo(UserTracksStore.shared().activeTrackId(item), track.track)
            showMap()
        }
        navigationController.pushViewControllerAnimated(trackDetailViewController)
    }

    /**
     * Phones push the page built by the factory onto the main navigation. Tablets hide the
     * keyboard, give the page its own NavigationController inside a popover and point it at
     * fromView.
     */
    fun showViewController(fromView: View, viewController: (NavigationController) -> PageViewController) {
        if (!App.shared.isTablet()) {
            navigationController.pushViewControllerAnimated(viewController(navigationController))
        } else {
            view.hideKeyboard()
            val popoverNavigationController = NavigationController(mapView.context)
            popoverNavigationController.rootViewController = viewController(popoverNavigationController)
            val popover = Popover(mapView.context)
            val contentView = popoverNavigationController.view
            // The popover content has a fixed size of 360 by 650 dp.
            contentView.layoutParams().widthDp(360f).heightDp(650f)
            popover.contentView = contentView
            // Popping the popover's root page closes the popover.
            popoverNavigationController.onRootViewControllerPopped = { popover.dismiss() }
            popover.show(fromView)
        }
    }

    /**
     * On phones it pops pages until this controller is on top or the stack is empty; on tablets
     * pages sit in popovers and nothing is popped.
     */
    fun showMap() {
        if (!App.shared.isTablet()) {
            // pop view controllers until this one is on top
            while (navigationController.hasTopViewController &&
                navigationController.topViewController != this) {
                Log.i(this::class.java.name, "Pop vc: ${navigationController.topViewController}")
                navigationController.popViewControllerAnimated()
            }
            Log.i(this::class.java.name, "Top vc: ${navigationController.topViewController}")
        }
    }

    private fun showTacho() {
        tachoView.visibility = View.VISIBLE
        tachoButtonContainer.visibility = View.GONE
    }

    // State machine:
    // autoscrollMode         - enabled, disabled
    // compassMode            - enabled, disabled
    private fun updateState() {
        // Swaps the compass button so its icon shows whether compass mode is on.
        val overlayButton = when (state.compassMode) {
            false -> compassButtonOff
            true -> compassButtonOn
        }
        compassButtonContainer.updateContainerView(overlayButton)

        bottomToolbar.update()
        updateMapLocationAndRotation()
    }

    /**
     * Compass mode needs both a heading and a location, and then centres and rotates in one
     * animation. Otherwise the map is turned back north only if it is rotated, and re-centred only
     * in autoscroll mode with a known location.
     */
    private fun updateMapLocationAndRotation() {
        if (state.compassMode) {
            val bearing = state.currentHeading
            if (bearing != null && state.currentLocation != null) {
                val geoPoint = GeoPoint(state.currentLocation)
                // The map turns opposite to the heading; for example, heading 30 gives -30, which
                // the loop raises to 330.
                var newMapRotation = -bearing
                // normalize
                while (newMapRotation < 0.0) {
                    newMapRotation += 360.0
                }
                // Picks the equivalent angle nearest the current orientation so the animation
                // takes the short way round the 0/360 seam: with rotation 330 and orientation 10
                // the target becomes -30, and with rotation 10 and orientation 340 it becomes 370.
                if (newMapRotation > 270.0 && mapView.mapOrientation < 90.0f) {
                    newMapRotation -= 360.0
                } else if (newMapRotation < 90.0 && mapView.mapOrientation > 270.0f) {
                    newMapRotation += 360.0
                }
                mapView.controller.animateTo(geoPoint, null, null, newMapRotation.toFloat())
            }
        } else {
            // Resets rotation only when needed, avoiding an empty animation on each location
            // update.
            if (mapView.mapOrientation != 0f) {
                mapView.controller.animateTo(null, null, null, 0f)
            }
            if (state.autoscrollMode && state.currentLocation != null) {
                val geoPoint = GeoPoint(state.currentLocation)
                mapView.controller.animateTo(geoPoint)
            }
        }
    }

    /**
     * Toggles compass mode; turning it on also turns on autoscroll, while turning it off leaves
     * autoscroll as it was.
     */
    private fun compassButtonClicked() {
        state.compassMode = !state.compassMode
        if (state.compassMode) {
            // when compass mode is turned on, then activate autoscroll
            state.autoscrollMode = true
        }
        state.update()

        bottomToolbar.update()
    }

    /**
     * Calls updateState only when a mode was actually on, so frequent scroll events cost nothing
     * in the normal case.
     */
    private fun turnOffAutoscrolling() {
        if (state.compassMode || state.autoscrollMode) {
            state.compassMode = false
            state.autoscrollMode = false
            updateState()
        }
    }

    private fun showSearchLocation(
        location: LocationSearch.Location,
        searchViewController: SearchViewController
    ) {
        // At most one search marker exists at a time: the previous one is removed before the new
        // one is added and stored.
        searchLocationMarker?.let {
            mapView.overlays.remove(it)
        }
        val searchLocationMarker = SearchLocationMarker(location, mapView, infoWindow)
        this@OsmdroidMapViewController.searchLocationMarker = searchLocationMarker
        mapView.overlays.add(searchLocationMarker)

        // Autoscroll is turned off before the pan so the next location update does not pull the
        // map back.
        turnOffAutoscrolling()
        val geoPoint = GeoPoint(location.lat.toDouble(), location.lon.toDouble())
        mapView.controller.animateTo(geoPoint)

        clearSearchFieldFocusAndHideKeyboard()
        searchViewController.showResultsProperty.value = false
    }

    /**
     * Closes the search UI first, then hands the picked place to the same navigate flow as the
     * info window action.
     */
    private fun navigateWithSearchLocation(location: LocationSearch.Location) {
        clearSearchFieldFocusAndHideKeyboard()
        searchViewController.showResultsProperty.value = false
        val geoPoint = GeoPoint(location.lat.toDouble(), location.lon.toDouble())
        navigateWithPoint(geoPoint)
    }

    /**
     * Centres the map on the point at once and opens the navigate menu 250 ms later on the main
     * thread, with the same menu actions as a long press.
     */
    private fun navigateWithPoint(geoPoint: GeoPoint) {
        mapView.controller.setCenter(geoPoint)

        // show the navigate menu after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            MapContextMenuManager(
                mapView.context,
                routingController,
                { shopData: ShopData, mapDescription: MapDescription ->
                    actions.showMapDetails(shopData, mapDescription, fromView = mapView)
                },
                { showViewController(mapView) { OsmdroidMapViewControllerSubscriptionPage(it) } },
                OsmdroidMapViewControllerRoutingNotesAction(this@OsmdroidMapViewController),
                { location: GeoLocation -> actions.createMarker(location) }
            ).showNavigateMenu(mapView, geoPoint)
        }, 250L)

    }

    /**
     * Search result marker currently on the map, or null before the first search.
     */
    private var searchLocationMarker: SearchLocationMarker? = null
}
