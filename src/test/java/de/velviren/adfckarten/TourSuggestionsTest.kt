/*
 * Robolectric tests of the tour suggestions, opened through the map's actions. The first browses
 * the collection, opens the subcollection and then a tour page. It checks which files were fetched
 * and the stats, styled description, image and elevation profile shown. The second exercises the
 * selected-location bar: taking the current location, following later position updates, searching
 * a place with its distance shown, and clearing. Both start through open(), and they read the
 * current page from the top of the navigation stack.
 */
package de.velviren.adfckarten

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.layout.AspectRatioFrameLayout
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.tour_suggestions.TourSuggestionViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Tour suggestions, opened as the map's (hidden) toolbar button would: MapActions.showTrackSuggestions.
 * Stub data: tour-suggestions/info.json with the tour "Altstadt-Runde" and the subcollection
 * "taunus" with the tour "Zum Feldberg" (2.7 km, 290 m up).
 */
@RunWith(RobolectricTestRunner::class)
class TourSuggestionsTest {
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun s(id: Int) = app.getString(id)
    private val map get() = HomeActivity.shared.mapViewController
    /**
     * This is read anew on each access, so after a navigation it gives the page now on top.
     */
    private val top get() = map.navigationController.topViewController
    /**
     * Joined with file names, this forms the request log entries the server is expected to have
     * seen.
     */
    private val host = "GET http://content-host.example/tour-suggestions/"

    @Test
    fun collectionSubcollectionAndTourPageWithImageStatsTextAndProfile() {
        val activity = open()
        assertTrue(Ui.texts(activity).containsAll(listOf("Around Frankfurt", "Altstadt-Runde", "Taunus")))
        Ui.tap(activity, s(R.string.show_tours))
        Ui.waitUntil { Ui.find(activity.window.decorView, "Zum Feldberg") != null }
        Ui.tap(activity, s(R.string.show_tour))
        // Both conditions are awaited because the tour page becomes the top controller before its
        // text has loaded.
        Ui.waitUntil { top is TourSuggestionViewController && Ui.find(page(), "Up from Bad Homburg.") != null }
        // Three files are fetched: the root info, the subcollection's info and the tour's GPX.
        assertTrue(StubServer.requests().containsAll(listOf("info.json", "taunus/info.json", "taunus/feldberg.gpx").map { host + it }))
        assertTrue(Ui.texts(page()).containsAll(listOf("Zum Feldberg", "2.7 km", "290 m", "0 m", "Busy on sunny Sundays.", "Sample author")))
        val description = Ui.all(page(), TextView::class.java).first { it.text.startsWith("Route") }.text as Spanned
        // The leading "Route" (characters 0–4) carries a StyleSpan.
        assertTrue(description.getSpans(0, 5, StyleSpan::class.java).isNotEmpty())
        // The tour's image and the elevation profile drawn from its GPX.
        Ui.waitUntil { bitmap(Ui.all(page(), AspectRatioFrameLayout::class.java).single()) != null }
        assertTrue(StubServer.requests().contains(host + "taunus/feldberg.png"))
        // The last RoundedCornerLayout holds the elevation profile, and a bitmap with a positive
        // width shows that it was drawn.
        assertTrue(bitmap(Ui.all(page(), RoundedCornerLayout::class.java).last())!!.width > 0)
    }

    @Test
    fun selectedLocationBarTakesCurrentLocationOrSearchedPlaceWithDistances() {
        // Location permission is granted before the app starts, so the current-location choice is
        // available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = open()
        // This position is what choosing the current location later yields, latitude 50.11.
        Ui.fix(50.11, 8.68)
        assertTrue(s(R.string.none_selected) in Ui.texts(activity))

        Ui.tapIcon(activity, R.drawable.select2)
        Ui.tap(activity, s(R.string.current_location))
        assertNull(Ui.find(activity.window.decorView, s(R.string.select_location)))
        assertEquals(50.11, app.selectedLocation.selectedLocationProperty.value!!.latitude, 1e-6)
        // A later position of 50.2 replaces the selected one, so the choice follows the position
        // instead of keeping the first value.
        Ui.fix(50.2, 8.6)
        Ui.settle()
        assertEquals(50.2, app.selectedLocation.selectedLocationProperty.value!!.latitude, 1e-6)

        Ui.tapIcon(activity, R.drawable.select2)
        Ui.all(activity.window.decorView, EditText::class.java).last().setText("hamm")
        Ui.waitUntil { Ui.find(activity.window.decorView, "Hamm") != null }
        // The expected text is built with the same formatter from the last position (50.2, 8.6) to
        // Hamm (51.6739, 7.8150), with both altitudes 0, rather than written as a fixed string.
        val distance = SimpleFormatting.formatDistanceInMeters(GeoLocations.distance(50.2, 8.6, 51.6739, 7.8150, 0.0, 0.0))
        // The row shows exactly the name and then the distance.
        assertEquals(listOf("Hamm", distance), Ui.texts(Ui.row(activity, "Hamm")))
        Ui.tapRow(activity, "Hamm")
        assertNull(Ui.find(activity.window.decorView, s(R.string.select_location)))
        assertTrue("Hamm" in Ui.texts(activity))
        // The tolerance here is 1e-4, looser than the 1e-6 used for the fixed positions.
        assertEquals(51.6739, app.selectedLocation.selectedLocationProperty.value!!.latitude, 1e-4)

        // Cancelling clears both the bar's text and the stored location.
        Ui.tapIcon(activity, R.drawable.cancel)
        assertTrue(s(R.string.none_selected) in Ui.texts(activity))
        assertNull(app.selectedLocation.selectedLocationProperty.value)
    }

    /**
     * Starts the app, opens the suggestions as the toolbar would, and returns once the first
     * tour's name is shown.
     */
    private fun open(): Activity {
        val activity = Ui.startApp()
        map.actions.showTrackSuggestions(map.mapView)
        Ui.waitUntil { Ui.find(activity.window.decorView, "Altstadt-Runde") != null }
        return activity
    }

    /**
     * The cast throws if the top controller is not a PageViewController.
     */
    private fun page() = (top as PageViewController).view

    /**
     * This yields null while the first child's drawable is not a BitmapDrawable. It throws if that
     * child is not an ImageView.
     */
    private fun bitmap(box: ViewGroup) = ((box.getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap
}
