/*
 * Drives the map screen from a real app start, with native graphics, against the stub server's
 * sample maps. It covers layers, OSM tiles, the legend, attribution and scale bar, the tacho,
 * location following, compass rotation, the long-press menu with routing and pay wall, taps,
 * marker bubbles, camera restore, legacy map removal and the SD-card prompt. The helpers at the
 * end play the user's part. show moves the camera, fix injects GPS fixes, and touch builds the
 * motion events that longPress, tapMap and tapMarkerAt send. Each helper settles the looper so the
 * next assertion sees the result. fixes and downTime are per-test counters, and @After finishes
 * background work before the next test.
 */
package de.velviren.adfckarten

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.Fonts
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.KMLOverlay
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.map.ScaleView
import de.velviren.adfckarten.map.TachoView
import de.velviren.adfckarten.markers.MarkerDetailViewController
import de.velviren.adfckarten.markers.UserLocation
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore
import de.velviren.adfckarten.misc.TouchImageView
import de.velviren.adfckarten.routing.RoutingOverlay
import de.velviren.adfckarten.shop.MapDetailViewController
import de.velviren.adfckarten.shop.ShopDataLoader
import de.velviren.adfckarten.shop.ShopLoadingViewController
import de.velviren.adfckarten.shop.ShopViewController
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubserver.StubServer
import java.io.File

/**
 * The map screen's jobs, from the app's start, against the replacement server (sample data in the
 * header of stubs/server/stubserver/StubServer.java: the free map 101 "Frankfurt Mitte" around
 * 50.11, 8.675, the paid map 102 "Offenbach" around 50.1025, 8.765).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * A getter, so after a restart with Ui.startApp it refers to the new activity's map.
     */
    private val map get() = HomeActivity.shared.mapViewController
    private val mapView get() = map.mapView
    private val top get() = map.navigationController.topViewController
    private fun s(id: Int) = app.getString(id)
    /**
     * Defaults to "stubs" when the stubserver.dir property is not set.
     */
    private val stubs = File(System.getProperty("stubserver.dir", "stubs"))

    @Test
    fun mapInstalledWhileRunningShowsWithoutRestart() {
        Ui.startApp()
        File(stubs, "data/content-host/maps-3.0/ffm-mitte").copyRecursively(File(InstalledMaps.shared().mapsDir(), "101"))
        InstalledMaps.shared().addInstalledMap("101", 1.0f)
        // The settle lets the installed-maps observers rebuild the tile layer without a restart.
        Ui.settle()
        assertTrue(Settings.shared().geoTiffLayerVisibleProperty.value)
        assertTrue(MapTiles.overlay().isEnabled)
        val green = File(stubs, "data/content-host/maps-3.0/ffm-mitte/Tiles/13/4292/2773.png").inputStream().use { BitmapFactory.decodeStream(it) }
        // The map's tile at zoom 13, x 4292, y 2773 must show the colour of that map's PNG,
        // proving the tile is read from the installed files.
        assertEquals(green.getPixel(0, 0), MapTiles.tile(13, 4292, 2773).getPixel(256, 256))
        // A tile that has loaded redraws the map.
        assertTrue(mapView.tileRequestCompleteHandler in MapTiles.provider().tileRequestCompleteHandlers)
        // The layer, rebuilt when the installed maps change, stays as the regional-maps setting says.
        Settings.shared().geoTiffLayerVisibleProperty.value = false
        // A rebuild reads the setting again, so the layer comes back disabled.
        MapTiles.rebuild()
        assertFalse(MapTiles.overlay().isEnabled)
    }

    @Test
    fun recreatedMapScreenLeavesNoObserverOfInstalledMapsBehind() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val observers = GlobalMapChangedObservable.shared.countObservers()
        activity.recreate()
        // Recreating the activity must remove the old screen's observer before, or as, the new one
        // adds its own.
        assertEquals(observers, GlobalMapChangedObservable.shared.countObservers())
    }

    @Test
    fun layersPopoverSwitchesRegionBoundariesAndSendsRegionalMapsWithoutMapToShop() {
        // Waits for the shop data, which the map needs in order to name regions.
        val activity = start()
        show(50.11, 8.675, 10.0)
        val regionOverlays = mapView.overlays.filterIsInstance<KMLOverlay>()
        // Two region overlays, and at zoom 10 over Frankfurt the first one draws something.
        assertEquals(2, regionOverlays.size)
        assertTrue(pixelsDrawn(regionOverlays[0]) > 0)

        Ui.tapIcon(activity, R.drawable.layers)
        val texts = Ui.texts(popup())
        listOf(R.string.map_layers, R.string.layer_regional_maps, R.string.layer_region_boundaries, R.string.layer_osm)
            .forEach { assertTrue(s(it), s(it) in texts) }
        tapIn(popup(), s(R.string.layer_region_boundaries))
        assertFalse(Settings.shared().regionBoundariesLayerVisibleProperty.value)
        assertTrue(regionOverlays.none { it.isEnabled })
        // A disabled overlay draws nothing at all.
        assertEquals(0, pixelsDrawn(regionOverlays[0]))

        // No map is installed: the regional maps stay off and the shop opens.
        tapIn(popup(), s(R.string.layer_regional_maps))
        // Without an installed map, turning on regional maps is refused: the setting stays off,
        // the popup closes and the shop opens.
        assertFalse(Settings.shared().geoTiffLayerVisibleProperty.value)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        assertTrue(top is ShopLoadingViewController || top is ShopViewController)
    }

    @Test
    fun layersKeepOneOn() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.layers)
        // Region boundaries go off first, so OSM is the last layer left on.
        tapIn(popup(), s(R.string.layer_region_boundaries))
        tapIn(popup(), s(R.string.layer_osm))
        // Turning off the last visible layer is refused, and its checkbox stays checked.
        assertTrue(Settings.shared().osmLayerVisibleProperty.value)
        assertTrue((Ui.find(popup(), s(R.string.layer_osm)) as CheckBox).isChecked)
        assertFalse(Settings.shared().regionBoundariesLayerVisibleProperty.value)
        assertFalse(Settings.shared().geoTiffLayerVisibleProperty.value)
    }

    @Test
    fun osmLayerLoadsTilesFromTileHostAndWarnsOnceAboveZoom15() {
        Ui.startApp()
        val osm = mapView.overlays.filterIsInstance<TilesOverlay>()[0]
        assertTrue(osm.isEnabled)
        // Asks the OSM provider directly for tile 6/33/21.
        MapTiles.provider(osm).getMapTile(MapTileIndex.getTileIndex(6, 33, 21))
        // The stub server records the request under the OSM tile URL it stands in for.
        Ui.waitUntil { StubServer.requests().contains("GET https://tile.openstreetmap.org/6/33/21.png") }

        // Zoom 15.5 is above 15 and triggers the OSM warning.
        show(50.11, 8.675, 15.5)
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(s(R.string.osm_map_first_appearance_warning), shadowOf(warning).message)
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Ui.settle()
        // Confirming the warning leaves the layers popup showing, with the OSM entry in it.
        assertTrue(s(R.string.layer_osm) in Ui.texts(popup()))

        // once only, also on the next start
        Ui.startApp()
        show(50.11, 8.675, 16.0)
        // The latest dialog is still the old one, so no warning appeared after the restart at zoom
        // 16.
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun legendFromLayersPopoverZoomsAndPans() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.layers)
        // The legend link is the word "legend" in parentheses inside the layers popup.
        tapIn(popup(), "(" + s(R.string.legend) + ")")
        assertTrue(top is LegendViewController)
        val legend = Ui.all(activity.window.decorView, TouchImageView::class.java).single()
        assertEquals(600, legend.drawable.intrinsicWidth)
        // The scale before the pinch, to compare against after it.
        val scale = matrix(legend)[Matrix.MSCALE_X]

        val (cx, cy) = legend.width / 2f to legend.height / 2f
        touch(legend, MotionEvent.ACTION_DOWN, cx - 50, cy)
        // The second finger gets pointer index 1, shifted into the action as Android encodes it.
        touch(legend, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy)
        touch(legend, MotionEvent.ACTION_MOVE, cx - 150, cy, cx + 150, cy)
        // The fingers spread from 100 px apart to 300 and then to 500 px.
        touch(legend, MotionEvent.ACTION_MOVE, cx - 250, cy, cx + 250, cy)
        touch(legend, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 250, cy, cx + 250, cy)
        touch(legend, MotionEvent.ACTION_UP, cx - 250, cy)
        assertTrue(matrix(legend)[Matrix.MSCALE_X] > scale)

        val x = matrix(legend)[Matrix.MTRANS_X]
        touch(legend, MotionEvent.ACTION_DOWN, cx, cy)
        touch(legend, MotionEvent.ACTION_MOVE, cx - 40, cy)
        touch(legend, MotionEvent.ACTION_UP, cx - 40, cy)
        // A one-finger drag of 40 px to the left moves the translation by −40, within half a
        // pixel.
        assertEquals(x - 40, matrix(legend)[Matrix.MTRANS_X], 0.5f)
    }

    @Test
    fun attributionOpensOsmCopyrightAndScaleBarFollowsZoom() {
        val activity = Ui.startApp()
        Ui.tap(activity, "\u00a9 OSM")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://www.openstreetmap.org/copyright", intent.dataString)

        val scale = Ui.all(activity.window.decorView, ScaleView::class.java).single()
        show(50.11, 8.675, 6.0)
        // At zoom 6 the scale bar shows kilometres and at zoom 16 metres; the messages print the
        // text shown.
        val far = Ui.texts(scale).single()
        show(50.11, 8.675, 16.0)
        val near = Ui.texts(scale).single()
        assertTrue(far, far.endsWith(" km"))
        assertTrue(near, near.endsWith(" m"))
    }

    @Test
    fun tachoShowsSpeedOfCurrentFixInLcdFont() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.tacho)
        val tacho = Ui.all(activity.window.decorView, TachoView::class.java).single()
        val lcd = Fonts.getTypeFace(app, "font/LCDMB___.TTF")
        // The speed is the only TextView in the tacho that uses the LCD font.
        val speed = Ui.all(tacho, TextView::class.java).single { it.typeface == lcd }
        // With no fix the speed is shown as 0, padded to two characters.
        assertEquals(" 0km/h", speed.text.toString())
        fix(50.11, 8.675, speed = 5f)
        Ui.settle(3)
        // 5 m/s × 3.6 = 18 km/h.
        assertEquals("18km/h", speed.text.toString())
    }

    @Test
    fun locationButtonFollowsPositionAndMarkerShowsFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        fix(50.11, 8.675)
        // Looked up by exact latitude, since the fix is the only point placed at 50.11.
        val marker = mapView.overlays.filterIsInstance<Marker>().single { it.position.latitude == 50.11 }
        assertEquals(1f, marker.alpha)
        // The map does not follow the position before the location button is tapped.
        assertNotEquals(50.11, mapView.mapCenter.latitude, 0.01)

        Ui.tapIcon(activity, R.drawable.current_location)
        assertTrue(map.state.autoscrollMode)
        assertEquals(50.11, mapView.mapCenter.latitude, 0.01)
        fix(50.3, 8.69)
        assertEquals(50.3, marker.position.latitude, 0.0)
        // While following, each new fix moves both the marker and the map's centre.
        assertEquals(50.3, mapView.mapCenter.latitude, 0.01)

        // Panning the map by hand ends following.
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy)
        touch(mapView, MotionEvent.ACTION_MOVE, cx + 100, cy)
        touch(mapView, MotionEvent.ACTION_UP, cx + 100, cy)
        // Dragging the map by hand ends following, so the next fix leaves the centre where it is.
        assertFalse(map.state.autoscrollMode)
        fix(50.6, 8.69)
        assertNotEquals(50.6, mapView.mapCenter.latitude, 0.1)
    }

    @Test
    fun compassModeRotatesMapByHeading() {
        // The compass button needs the compass feature and both sensors the heading is computed
        // from.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        fix(50.11, 8.675)

        Ui.tapIcon(activity, R.drawable.ic_compass)
        assertTrue(map.state.compassMode && map.state.autoscrollMode)
        // lying flat with magnetic north to the left: the device's top points east
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        for ((type, values) in listOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(-30f, 0f, -30f))) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values).build())
        }
        Ui.settle(3)
        // The orientation is normalised into 0–360 with (x + 360) % 360, so −90 counts as 270
        // (within 1°).
        assertEquals(270f, (mapView.mapOrientation + 360) % 360, 1f)
        // The map stays centred on the fix while it rotates.
        assertEquals(50.11, mapView.mapCenter.latitude, 0.01)

        Ui.tapIcon(activity, R.drawable.ic_compass_active)
        assertFalse(map.state.compassMode)
        // Leaving compass mode resets the rotation to exactly 0.
        assertEquals(0f, mapView.mapOrientation, 0f)
        // A destroyed activity leaves no sensor listener behind.
        val listeners = sensors.listeners.toList()
        activity.recreate(); Ui.settle()
        // None of the listeners registered before the recreation are still registered afterwards.
        assertTrue(sensors.listeners.none { it in listeners })
    }

    @Test
    fun longPressMenuRoutesBehindPayWallAndLeadsToNotesMarkerAndMapDetails() {
        val activity = start()
        // 50.11, 8.675 lies in the free map 101, whose name the menu shows.
        longPress(50.11, 8.675)
        val texts = Ui.texts(popup())
        listOf(R.string.route_planning, R.string.notes, R.string.route_from_here, R.string.route_to_here,
            R.string.new_marker, R.string.regions_here).forEach { assertTrue(s(it), s(it) in texts) }
        assertTrue("Frankfurt Mitte" in texts)
        // The entry for adding a route point is there only once a route exists.
        assertFalse(s(R.string.add_route_point) in texts)

        // Routing in a free map's region starts at once; in a region not bought the pay wall shows.
        tapIn(popup(), s(R.string.route_from_here))
        assertTrue(s(R.string.start_point_set) in Ui.texts(activity))
        // 50.1025, 8.765 lies in map 102, which has not been bought.
        longPress(50.1025, 8.765)
        tapIn(popup(), s(R.string.route_to_here))
        val payWall = Ui.texts(popup())
        // The pay wall shows in the popup and names the region that is missing.
        assertTrue(s(R.string.route_planning_in_purchased_regions_only) in payWall)
        assertTrue("Offenbach" in payWall)
        longPress(50.115, 8.68)
        // A destination inside the free region, so the route is computed.
        tapIn(popup(), s(R.string.route_to_here))
        val routing = mapView.overlays.filterIsInstance<RoutingOverlay>().single()
        // Routing runs in the background; each segment has a track once it is done.
        Ui.waitUntil { routing.controller.routingSegments.all { it.trackSegment != null } }
        longPress(50.115, 8.68)
        assertTrue(s(R.string.add_route_point) in Ui.texts(popup()))

        tapIn(popup(), s(R.string.notes))
        // The notes entry opens the terms-of-use page.
        assertEquals(app.config.termsOfUseURL, shadowOf(Ui.all(activity.window.decorView, WebView::class.java).last()).lastLoadedUrl)
        back()
        longPress(50.11, 8.675)
        tapIn(popup(), "Frankfurt Mitte")
        assertTrue(top is MapDetailViewController)
        back()
        longPress(50.11, 8.675)
        // The text appears more than once in the popup; the last one is the entry that reacts.
        Ui.all(popup(), TextView::class.java).last { it.text == s(R.string.new_marker) }.performClick()
        Ui.waitUntil { top is MarkerDetailViewController }
        // A new marker is stored at once with the untitled name at the pressed point.
        val marker = UserLocationsStore.shared().items.single()
        assertEquals(s(R.string.untitled), marker.name)
        assertEquals(50.11, marker.lat, 0.001)
    }

    @Test
    fun longPressBeforeShopDataIsLoadedShowsNoMenu() {
        Ui.startApp()
        // A fresh loader has no data, which stands for shop data still loading.
        app.shopDataLoader = ShopDataLoader()
        longPress(50.11, 8.675)
        // No popup window has been shown, so the long press was ignored.
        assertNull(shadowOf(app).latestPopupWindow)
    }

    @Test
    fun singleTapTogglesBarsAndClosesSearchResults() {
        val activity = Ui.startApp()
        val topBar = map.topBar
        tapMap()
        // A tap slides the top bar up by its own height and the bottom toolbar down by its own
        // height; a second tap brings them back.
        assertEquals(-topBar.height.toFloat(), topBar.translationY)
        assertEquals(map.bottomToolbar.height.toFloat(), map.bottomToolbar.translationY)
        tapMap()
        assertEquals(0f, topBar.translationY)

        val search = Ui.all(topBar, EditText::class.java).single()
        search.requestFocus()
        search.setText("Frankfurt")
        // The search results come from the stub server, so the check waits for them.
        Ui.waitUntil { "Frankfurt am Main" in Ui.texts(activity) }
        tapMap()
        assertFalse("Frankfurt am Main" in Ui.texts(activity))
        // With results open, the tap only closes them and leaves the bars where they are.
        assertEquals(0f, topBar.translationY)
    }

    @Test
    fun singleTapClosesRoutingPointBubble() {
        start()
        longPress(50.11, 8.675)
        tapIn(popup(), s(R.string.route_from_here))
        longPress(50.12, 8.675)
        tapIn(popup(), s(R.string.route_to_here))
        val routing = mapView.overlays.filterIsInstance<RoutingOverlay>().single()
        // True once every routing segment has its computed track.
        val computed = { routing.controller.routingSegments.all { it.trackSegment != null } }
        Ui.waitUntil(condition = computed)
        longPress(50.115, 8.675)
        tapIn(popup(), s(R.string.add_route_point))
        Ui.waitUntil(condition = computed)
        // Exactly one routing marker uses the overlay's own info window.
        val point = routing.items.filterIsInstance<Marker>().single { it.infoWindow == routing.infoWindow }
        tapMarkerAt(point.position.latitude, point.position.longitude)
        assertTrue(routing.infoWindow.isOpen)
        tapMap()
        assertFalse(routing.infoWindow.isOpen)
        // Closing the bubble takes the tap, so the bars stay shown.
        assertEquals(0f, map.topBar.translationY)
    }

    @Test
    fun markerBubbleShowsImageTitleDistanceAndLeadsToDetailsAndNavigation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start()
        fix(50.11, 8.675)
        val thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The 8 × 8 thumbnail must come back as the bubble's bitmap.
        UserLocationsStore.shared().addItem(UserLocationItem("", 50.115, 8.68, "Cafe", thumbnail), UserLocation("", null))
        Ui.waitUntil { UserLocationsStore.shared().items.isNotEmpty() }
        tapMarkerAt(50.115, 8.68)
        val bubble = bubble("Cafe")
        // The bubble shows the distance from the current fix in metres.
        assertTrue(Ui.texts(bubble).any { it.endsWith(" m") })
        assertTrue(Ui.all(bubble, ImageView::class.java).first().drawable is BitmapDrawable)
        // The info icon inside the bubble opens the marker's details.
        Ui.tapIcon(activity, R.drawable.info, bubble)
        Ui.waitUntil { top is MarkerDetailViewController }
        back()

        // The navigate icon opens the routing menu for the marker.
        Ui.tapIcon(activity, R.drawable.navigate, bubble)
        Ui.settle(1)
        assertTrue(s(R.string.route_from_here) in Ui.texts(popup()))

        // A search result's marker can be closed from its bubble.
        val search = Ui.all(map.topBar, EditText::class.java).single()
        search.requestFocus()
        search.setText("Frankfurt")
        Ui.waitUntil { "Frankfurt am Main" in Ui.texts(activity) }
        Ui.tapRow(activity, "Frankfurt am Main")
        // The last overlay with that title is the marker the search result added.
        val searchMarker = mapView.overlays.last { it is Marker && it.title == "Frankfurt am Main" } as Marker
        tapMarkerAt(searchMarker.position.latitude, searchMarker.position.longitude)
        val searchBubble = bubble("Frankfurt am Main")
        Ui.tapIcon(activity, R.drawable.cancel, searchBubble)
        // The cancel icon in the bubble removes the marker from the map.
        assertFalse(searchMarker in mapView.overlays)
    }

    @Test
    fun cameraIsSavedAndRestoredAndKeepScreenOnFollowsSetting() {
        Settings.shared().keepScreenOnOptionProperty.value = true
        val activity = Ui.startApp()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        Settings.shared().keepScreenOnOptionProperty.value = false
        // The window flag follows the setting while the screen is open.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

        show(50.11, 8.675, 12.0)
        assertEquals(50.11, Settings.shared().lastMapCenter!!.latitude, 0.001)
        // The camera is saved as soon as it changes, and the next start restores the centre and
        // zoom.
        assertEquals(12f, Settings.shared().lastMapZoomScale!!, 0.01f)
        Ui.startApp()
        Ui.settle(2)
        assertEquals(50.11, mapView.mapCenter.latitude, 0.001)
        assertEquals(8.675, mapView.mapCenter.longitude, 0.001)
        assertEquals(12.0, mapView.zoomLevelDouble, 0.01)
    }

    @Test
    fun startUninstallsLegacyBaseMap() {
        File(stubs, "data/content-host/maps-3.0/ffm-mitte").copyRecursively(File(InstalledMaps.shared().mapsDir(), "base"))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("installedMaps", JSONArray().put(Map("base", 1.0f).json()).toString()).commit()
        // A fresh InstalledMaps is registered so that it reads the list written above.
        ServiceRegistry.register(InstalledMaps(app))
        Ui.startApp()
        Ui.waitUntil { InstalledMaps.shared().maps.isEmpty() }
        assertFalse(File(InstalledMaps.shared().mapsDir(), "base").exists())
        // Once the legacy map and its files are gone, the SD-card option is no longer offered.
        assertFalse(Settings.shared().showSDCardOption)
    }

    @Test
    @Config(shadows = [SecondExternalFilesDir::class])
    fun sdCardIsSuggestedOnceWithTwoFoldersAndNoMap() {
        Ui.startApp()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(s(R.string.move_map_data_info_short), shadowOf(prompt).message)
        // The negative button declines the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Ui.settle()
        Ui.startApp()
        // The latest dialog is still the first prompt, so the next start does not ask again.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog())
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** Starts the app and waits for the shop data it loads on start. */
    private fun start() = Ui.startApp().also { Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null } }

    /**
     * Fails with a null pointer if no popup window has been shown yet.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    private fun tapIn(root: View, text: String) {
        (Ui.find(root, text) ?: error("no view shows \"$text\": ${Ui.texts(root)}")).performClick()
        Ui.settle()
    }

    private fun back() {
        HomeActivity.shared.onBackPressed()
        Ui.settle()
    }

    private fun show(latitude: Double, longitude: Double, zoom: Double) {
        // The zoom is set before the centre.
        mapView.controller.setZoom(zoom)
        mapView.controller.setCenter(GeoPoint(latitude, longitude))
        Ui.settle()
    }

    /** A GPS fix, newer than the ones before. */
    private fun fix(latitude: Double, longitude: Double, speed: Float = 0f) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.speed = speed
            it.accuracy = 5f
            // The first fix is stamped one second ahead, the second two seconds ahead, and so on,
            // so even calls made in the same millisecond are strictly newer.
            it.time = System.currentTimeMillis() + ++fixes * 1000
            // Stamped with the current uptime, so the fix counts as fresh.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        Ui.settle()
    }
    private var fixes = 0

    /** The pixels the overlay draws on a canvas of the map's size. */
    private fun pixelsDrawn(overlay: KMLOverlay): Int {
        val bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap), mapView.projection)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Counts the pixels that are not fully transparent; zero means the overlay drew nothing.
        return pixels.count { it != 0 }
    }

    /** The marker bubble that shows this title: a view the map holds. */
    private fun bubble(title: String) = (0 until mapView.childCount).map { mapView.getChildAt(it) }.single { Ui.find(it, title) != null }

    /**
     * The nine values of the image matrix, read by the MSCALE_X and MTRANS_X indexes.
     */
    private fun matrix(view: TouchImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }

    /** A touch event with one or two fingers at (x, y) and (x2, y2), given to the view as the window does. */
    private fun touch(view: View, action: Int, x: Float, y: Float, x2: Float? = null, y2: Float = y) {
        // One finger when x2 is absent, otherwise two; y2 defaults to y.
        val count = if (x2 == null) 1 else 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { this.x = if (it == 0) x else x2!!; this.y = if (it == 0) y else y2; pressure = 1f; size = 1f } }
        // ACTION_DOWN starts a gesture, and every later event of that gesture reuses its downTime.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        // After the coordinates come: meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event)
        Ui.settle(0)
        // The pause makes the events of a gesture carry distinct times.
        SystemClock.sleep(20)
    }
    private var downTime = 0L

    private fun longPress(latitude: Double, longitude: Double) {
        show(latitude, longitude, 12.0)
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy)
        // The looper runs between down and up, so the press counts as long.
        Ui.settle(1)
        touch(mapView, MotionEvent.ACTION_UP, cx, cy)
        Ui.settle()
    }

    private fun tapMap() {
        // Taps a third of the way across and down the map, away from the centre.
        val (cx, cy) = mapView.width / 3f to mapView.height / 3f
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy)
        touch(mapView, MotionEvent.ACTION_UP, cx, cy)
        Ui.settle()
    }

    /** Taps a marker at the point: markers take taps where they were last drawn. */
    private fun tapMarkerAt(latitude: Double, longitude: Double) {
        // Switches the OSM layer off before the marker is drawn and tapped.
        Settings.shared().osmLayerVisibleProperty.value = false
        show(latitude, longitude, 15.0)
        // Drawing once records where each marker is on screen.
        mapView.draw(Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)))
        // Taps 5 px above the centre.
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f - 5
        touch(mapView, MotionEvent.ACTION_DOWN, cx, cy)
        touch(mapView, MotionEvent.ACTION_UP, cx, cy)
        Ui.settle()
    }
}
