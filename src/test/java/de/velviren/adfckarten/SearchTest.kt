/*
 * Tests the location search as text is typed into the map's top bar. Results appear only after a
 * pause, in a ListView whose adapter holds LocationSearch.Location items. Tapping a row sets a
 * SearchLocationMarker and centres the map there. The second test rewrites the CSV file, builds a
 * new LocationSearch and gives a location fix. It then checks how results are ordered, the cap of
 * 100 rows and that old CSV files are removed.
 */
package de.velviren.adfckarten

import android.Manifest
import android.widget.ListView
import de.velviren.adfckarten.location_search.LocationSearch
import de.velviren.adfckarten.map.SearchLocationMarker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The map's location search over the asset location-1_2.csv.zip (Berlin rank 10, Berlinchen 1 and
 * Berlingerode 1; Frankfurt am Main 9, inside the free map 101).
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val map get() = HomeActivity.shared.mapViewController
    private val field get() = map.topBar.searchTextField

    @Test
    fun searchAfterPauseShowsMatchesAndRowSetsMarkerAndNavigateOpensMenu() {
        val activity = Ui.startApp()
        // Searching needs the CSV loaded; loadFuture.result stays null until the load is done.
        Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null && app.locationSearch.loadFuture.result != null }
        // The asset is unpacked on first use.
        assertTrue(Config.shared.locationCSVFileCurrent.isFile)

        field.setText("b")
        // A single letter is too short, so no row appears even after settling.
        Ui.settle()
        assertNull(Ui.find(activity.window.decorView, "Berlin"))
        field.setText("berlin")
        // Nothing is searched before the pause.
        assertNull(Ui.find(activity.window.decorView, "Berlin"))
        Ui.waitUntil { Ui.find(activity.window.decorView, "Berlin") != null }
        // The row's parent ListView gives the adapter, which holds every result and not only the
        // rows on screen.
        val adapter = (Ui.row(activity, "Berlin").parent as ListView).adapter
        assertEquals(listOf("Berlin", "Berlinchen", "Berlingerode"), (0 until adapter.count).map { (adapter.getItem(it) as LocationSearch.Location).name })

        Ui.tapRow(activity, "Berlinchen")
        val marker = map.mapView.overlays.filterIsInstance<SearchLocationMarker>().single()
        assertEquals("Berlinchen", marker.title)
        // The marker must sit at the place to within 1e-4 degrees. The map centre is only checked
        // to within 0.05 degrees.
        assertEquals(53.2214, marker.position.latitude, 1e-4)
        assertEquals(53.2214, map.mapView.mapCenter.latitude, 0.05)
        assertEquals(12.5658, map.mapView.mapCenter.longitude, 0.05)
        // Choosing a row closes the result list, so other matches are gone from the screen.
        assertNull(Ui.find(activity.window.decorView, "Berlingerode"))

        field.setText("frankfurt")
        Ui.waitUntil { Ui.find(activity.window.decorView, "Frankfurt am Main") != null }
        // The row's navigate icon opens the route menu, and its popup is read next.
        Ui.tapIcon(activity, R.drawable.navigate, Ui.row(activity, "Frankfurt am Main"))
        val menu = Ui.texts(shadowOf(app).latestPopupWindow.contentView)
        assertTrue(menu.toString(), app.getString(R.string.route_to_here) in menu)
        assertEquals(50.1109, map.mapView.mapCenter.latitude, 0.05)
    }

    @Test
    fun resultsAreExactThenRankThenDistanceAtMost100RowsAndOldFilesGo() {
        // With the location permission granted, the fix given below is used for distance ordering.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        Ui.waitUntil { app.locationSearch.loadFuture.result != null }
        // Every old CSV file gets content, so the search can be seen deleting them.
        Config.shared.locationCSVFilesOld.forEach { it.writeText("old") }
        // Neudorf A is far from the fix, Neudorf B near it; a row that does not parse is skipped.
        Config.shared.locationCSVFileCurrent.writeText("name;lat;lon;rank\nNeudorf A;47.5;8.6;3\nAltdorf;48.0;9.0;9\n" +
            "Dorf;52.0;10.0;1\nNeudorf B;50.2;8.6;3\nDorf X;x;y;z\n" + (100..249).joinToString("") { "Dorfen $it;50.0;8.0;0\n" })
        // A new LocationSearch reads the rewritten file.
        app.locationSearch = LocationSearch(app)
        Ui.fix(50.2, 8.6)

        // Case and surrounding spaces do not matter: " DORF " matches names containing "dorf".
        field.setText(" DORF ")
        Ui.waitUntil { Ui.find(activity.window.decorView, "Dorf") != null }
        assertTrue(Config.shared.locationCSVFilesOld.none { it.exists() })
        val adapter = (Ui.row(activity, "Dorf").parent as ListView).adapter
        // The exact match Dorf comes first even with rank 1. Then higher rank: Altdorf with 9
        // before the Neudorfs with 3. Equal ranks go by distance from the fix, so Neudorf B comes
        // before Neudorf A. The rank-0 rows come after them.
        assertEquals(listOf("Dorf", "Altdorf", "Neudorf B", "Neudorf A", "Dorfen 100"),
            (0..4).map { (adapter.getItem(it) as LocationSearch.Location).name })
        // 154 rows match, the four named and the 150 "Dorfen" rows. The adapter keeps 99 of them
        // and adds "..." as row 100.
        assertEquals(100, adapter.count)
        assertEquals("...", adapter.getItem(99))

        // Fewer than two characters clear the results.
        field.setText("d")
        Ui.settle()
        // The same adapter object is emptied in place.
        assertEquals(0, adapter.count)
        assertNull(Ui.find(activity.window.decorView, "Dorf"))
    }
}
