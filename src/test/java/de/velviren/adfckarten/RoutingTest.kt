/*
 * Drives route planning end to end in an app started under Robolectric. Each test long-presses map
 * points, picks items from the popup menu and waits on the texts of the routing info overlay,
 * while StubServer logs every HTTP request for the asserts. The getters reach the map and its
 * single RoutingOverlay through HomeActivity.shared on every read, so they always follow the app
 * that is running at that moment. Two ways of driving the main looper are kept apart. tapIn
 * settles after the click, but menuNow and idleUntil leave the clock where it is, which holds a
 * running job at its first poll.
 */
package de.velviren.adfckarten

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.routing.RoutingController
import de.velviren.adfckarten.routing.RoutingOverlay
import de.velviren.adfckarten.tracks.UserTrackDetailViewController
import de.velviren.adfckarten.tracks.UserTracksStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt

/**
 * The route planning jobs of the markers and route planning issue, from the app's start, against
 * the routing stand-in of stubs/server/stubserver/StubServer.java. All points lie in the free map
 * 101's area (50.095..50.125, 8.65..8.70), where routing needs no purchase.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutingTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun s(id: Int) = app.getString(id)
    private val map get() = HomeActivity.shared.mapViewController
    private val mapView get() = map.mapView
    /**
     * single() fails the test if the map holds no RoutingOverlay or more than one.
     */
    private val routing: RoutingController get() = mapView.overlays.filterIsInstance<RoutingOverlay>().single().controller
    /**
     * Recomputed on every read, so each assert sees the info overlay's texts at that moment.
     */
    private val info get() = Ui.texts(routing.infoViewOverlay)

    /**
     * Points are (latitude, longitude) pairs.
     */
    private val a = 50.10 to 8.66
    private val b = 50.12 to 8.69

    @Test
    fun pointsFromTheMenusAndTheirMarkersPlanTheRoute() {
        start()
        menu(a, R.string.route_from_here)
        // With only a start point, the overlay shows the planning title and the start notice and
        // has no route figures yet.
        assertEquals(listOf(s(R.string.route_planning), s(R.string.start_point_set)), info)
        longPress(b)
        // While only a start point exists, the long-press menu must not offer an intermediate
        // point.
        assertFalse(s(R.string.add_route_point) in Ui.texts(popup()))
        tapIn(popup(), s(R.string.route_to_here))
        ready()
        assertEquals(1, routing.routingSegments.size)

        menu(50.105 to 8.68, R.string.add_route_point)
        ready()
        // Rounds to three decimals so small drift from pixel to coordinate does not fail the
        // compare. For example, 50.10498 × 1000 rounds to 50105, and 50105 / 1000.0 gives 50.105.
        assertEquals(listOf(50.105), routing.intermediatePoints.map { Math.round(it.latitude * 1000) / 1000.0 })
        // One intermediate point splits the route into two legs.
        assertEquals(2, routing.routingSegments.size)

        // B dragged to another place routes its leg again.
        show(b)
        drawMap()
        // After show(b), the end marker is drawn at the map's middle pixel.
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f
        // The long press starts just above the centre and ends 60 pixels left and 40 pixels below
        // it, which moves the end point.
        Ui.longPress(mapView, cx, cy - 20, cx - 60 to cy + 40)
        // The end point must now differ from b by more than 0.0001 degrees of latitude.
        assertNotEquals(b.first, routing.endPoint_!!.latitude, 0.0001)
        ready()
        // The last leg's track ends at the moved end point to within 0.00001 degrees, which shows
        // that this leg was routed again.
        assertEquals(routing.endPoint_!!.latitude, routing.routingSegments.last().trackSegment!!.points.last().latitude, 0.00001)

        // The numbered point's bubble removes it.
        show(50.105 to 8.68)
        drawMap()
        // A down and an up at the same pixel make a tap on the numbered marker drawn at the
        // centre.
        Ui.touch(mapView, MotionEvent.ACTION_DOWN, cx, cy)
        Ui.touch(mapView, MotionEvent.ACTION_UP, cx, cy)
        Ui.settle()
        Ui.find(mapView, s(R.string.remove_point))!!.performClick()
        ready()
        assertTrue(routing.intermediatePoints.isEmpty())
        assertEquals(1, routing.routingSegments.size)
    }

    @Test
    fun eachLegIsComputedByTheServerAndReadyShowsDistanceAndTime() {
        start()
        menu(a, R.string.route_from_here)
        menuNow(b, R.string.route_to_here)
        // menuNow leaves the clock still, so the computing notice is seen before any poll has run.
        assertTrue(s(R.string.computing_route) in info)
        // The job status text from the server appears without the clock moving.
        idleUntil { "Searching route" in info }
        ready()
        // The start point as the request encodes it: latitude, a URL-encoded comma (%2C), then
        // longitude.
        val from = "from=${routing.startPoint_!!.latitude}%2C${routing.startPoint_!!.longitude}"
        // The host letter may be a, b or c. Both the job start and its status poll must have been
        // logged.
        assertTrue(StubServer.requests().any { it.matches(Regex("GET https://route-[abc]\\.example/routing_service/findRoute\\?$from&to=.*")) })
        assertTrue(StubServer.requests().any { it.matches(Regex("GET https://route-[abc]\\.example/routing_service/jobStatus\\?id=.*")) })
        // The expected figures are built from the straight-line distance between a and b.
        val meters = GeoLocations.distance(a.first, a.second, b.first, b.second, 0.0, 0.0)
        // The duration is the distance at 15 km/h, which is 15 / 3.6 ≈ 4.17 m/s. For 4000 m that
        // gives 960 s, rounded to whole seconds before formatting.
        val expected = SimpleFormatting.formatDistanceInMeters(meters) + ", " + SimpleFormatting.formatDurationInSeconds((meters / (15 / 3.6)).roundToInt())
        // The failure message is the info list, so a mismatch shows what was displayed instead.
        assertTrue(info.toString(), expected in info)
    }

    @Test
    fun endPointFirstWithoutLocationThenStartPlansTheRoute() {
        start()
        // Only the end point is set first, with no location fix, so nothing can be routed until
        // the start point follows.
        menu(b, R.string.route_to_here)
        menu(a, R.string.route_from_here)
        ready()
        assertEquals(1, routing.routingSegments.size)
    }

    @Test
    fun plannedRouteIsSavedAsUserTrack() {
        start()
        menu(a, R.string.route_from_here)
        menu(b, R.string.route_to_here)
        ready()
        // The save button sits in the info overlay once the route is ready.
        Ui.find(routing.infoViewOverlay, s(R.string.save))!!.performClick()
        Ui.waitUntil { map.navigationController.topViewController is UserTrackDetailViewController }
        val item = UserTracksStore.shared().items.single()
        // planned_route_from formatted with an empty argument yields the name's fixed prefix, so
        // any start description passes.
        assertTrue(item.name, item.name.startsWith(app.getString(R.string.planned_route_from, "")))
    }

    @Test
    fun serverErrorAndCancelShowAsMessage() {
        start()
        // From and to the same point: the server answers an error.
        menu(a, R.string.route_from_here)
        // Start and end are the same point.
        menu(a, R.string.route_to_here)
        Ui.waitUntil { "Start and destination are the same point" in info }

        // A job canceled on the server ends as canceled.
        Ui.tapIcon(HomeActivity.shared, R.drawable.cancel, routing.infoViewOverlay)
        // Cancel leaves the info overlay with no text at all.
        assertTrue(info.isEmpty())
        menu(a, R.string.route_from_here)
        menuNow(b, R.string.route_to_here)
        idleUntil { "Searching route" in info }
        // The job id is taken from the last jobStatus request that StubServer logged.
        val job = lastJob()
        (URL("https://route-a.example/routing_service/cancelJob?id=$job").openConnection() as HttpURLConnection).run { assertEquals(200, responseCode); disconnect() }
        Ui.waitUntil { "Canceled" in info }
    }

    @Test
    fun changedPointCancelsTheRunningQuery() {
        start()
        menu(a, R.string.route_from_here)
        menuNow(b, R.string.route_to_here)
        idleUntil { "Searching route" in info }
        val job = lastJob()
        // The next poll is due in a second; the end point changes before, a little further south.
        val point = mapView.projection.toPixels(GeoPoint(b.first - 0.001, b.second), null)
        Ui.longPress(mapView, point.x.toFloat(), point.y.toFloat())
        Ui.find(popup(), s(R.string.route_to_here))!!.performClick()
        // Replacing the end point must make the app send cancelJob for the running job.
        idleUntil { StubServer.requests().any { it.endsWith("cancelJob?id=$job") } }
        ready()
        // Lets more main-looper work run, so a stray poll of the old job would show up in the log.
        Ui.settle(3)
        // The old job was polled exactly once, never after it was cancelled.
        assertEquals(1, StubServer.requests().count { it.endsWith("jobStatus?id=$job") })
        assertEquals(2, routing.routingSegments.size)
    }

    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun start() = Ui.startApp().also { Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null } }

    /**
     * Robolectric keeps the app's latest PopupWindow, which is the menu opened by the last long
     * press.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    private fun tapIn(root: View, text: String) {
        (Ui.find(root, text) ?: error("no view shows \"$text\": ${Ui.texts(root)}")).performClick()
        Ui.settle()
    }

    private fun show(point: Pair<Double, Double>) {
        // Zoom 15 and centring put the point at the map's middle pixel, where the long presses
        // land.
        mapView.controller.setZoom(15.0)
        mapView.controller.setCenter(GeoPoint(point.first, point.second))
        Ui.settle()
    }

    /** Long-presses the map at the point (moved to the middle of the map). */
    private fun longPress(point: Pair<Double, Double>) {
        show(point)
        Ui.longPress(mapView, mapView.width / 2f, mapView.height / 2f)
    }

    private fun menu(point: Pair<Double, Double>, item: Int) {
        longPress(point)
        tapIn(popup(), s(item))
    }

    /** As menu, but the main looper's clock stays when the item is tapped, so a route query's polls wait. */
    private fun menuNow(point: Pair<Double, Double>, item: Int) {
        longPress(point)
        Ui.find(popup(), s(item))!!.performClick()
    }

    /** Markers take touches where they were last drawn. */
    private fun drawMap() {
        // The OSM layer is switched off before the offscreen draw.
        Settings.shared().osmLayerVisibleProperty.value = false
        mapView.draw(Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)))
    }

    /**
     * The planned_route title appears once every leg is computed; Ui.waitUntil keeps the app
     * running until then.
     */
    private fun ready() = Ui.waitUntil { s(R.string.planned_route) in info }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // The limit is 30 seconds of wall time, not of looper time.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 20 ms sleep lets background threads, such as HTTP replies, post their results
            // before the next idle.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Keeps the text after "id=" in the last logged jobStatus request. It throws if no job has
     * been polled yet.
     */
    private fun lastJob() = StubServer.requests().last { "jobStatus?id=" in it }.substringAfter("id=")
}
