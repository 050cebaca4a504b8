/*
 * Drives the developer test page through all its actions in one test. It installs sample map 101,
 * records a purchase of 102, and opens the page through its opener. It then checks the shared
 * debug listing, clearing the tile cache, deleting map data, revoking purchases and the styled
 * text demo. The order matters: the listing is taken while map 101 is still installed, and the
 * purchase exists before the revoke step removes it. A final direct Spannable check confirms that
 * a style covers every line of a multi-line text.
 */
package de.velviren.adfckarten

import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.info_screen.TestPageOpener
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.TileDiskCache
import de.velviren.adfckarten.misc.Spannable
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TestPagesTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun testPageSharesListingClearsCacheMapsAndPurchasesAndShowsSpannedText() {
        val activity = Ui.startApp()
        // Map 101, installed here, is what the listing reports and what the delete step later
        // removes.
        installSampleMap()
        // The purchase gives the revoke step something to remove; its date is the epoch.
        app.purchasedMaps.addPurchasedMap("102", Date(0))
        // Nothing in the app opens the test page: it is opened as its opener does.
        TestPageOpener(HomeActivity.shared.mapViewController.navigationController).invoke()
        // Lets the page lay out before its rows are tapped by their labels.
        Ui.settle()

        Ui.tap(activity, "Share debugging information")
        Ui.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The started activity is a chooser, and its EXTRA_INTENT holds the inner share intent
        // that carries the text.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val listing = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(listing, listing.startsWith("Installed maps: 101\n"))
        // A tile line gives the path, the size in bytes in parentheses, then "ok". The newline on
        // each side makes the regex match a whole line.
        assertTrue(listing, Regex("""\n101/Tiles/13/4293/2773.png \(\d+b\) ok\n""").containsMatchIn(listing))

        // A file is written into the cache directory by hand under a zoom/x/y path, so that the
        // clear step has something to delete.
        val cachedTile = File(ServiceRegistry.get(TileDiskCache::class).directory, "13/4293/2773.png")
        cachedTile.parentFile!!.mkdirs()
        cachedTile.writeText("tile")
        Ui.tap(activity, "Clear Tile Cache")
        Ui.waitUntil { !cachedTile.exists() }

        // The buttons are found by their labels exactly as they stand, which here are German.
        Ui.tap(activity, "Kartendaten komplett löschen")
        Ui.waitUntil { InstalledMaps.shared().maps.isEmpty() }
        // Emptying the registry also removes the map's folder from the maps directory.
        assertFalse(File(InstalledMaps.shared().mapsDir(), "101").exists())

        Ui.tap(activity, "Alle Käufe widerrufen")
        Ui.waitUntil { app.purchasedMaps.mapIds.isEmpty() }

        Ui.tap(activity, "SpannedString test")
        // The last TextView in the window is taken as the one that shows the styled text.
        val text = Ui.all(activity.window.decorView, TextView::class.java).last().text
        assertTrue(text.toString(), text.startsWith("Heading in bold\n") && "A plain paragraph with italic, bold italic" in text)
        // The first character carries exactly one StyleSpan, and it is bold.
        assertTrue((text as Spanned).getSpans(0, 1, StyleSpan::class.java).single().style == Typeface.BOLD)
        // Only a paragraph gets a gap, not the list items; each line of a span keeps its style.
        assertTrue(text.toString(), "words.\nFirst list item\nSecond list item\n\nA paragraph after the list." in text)
        // The text "one\ntwo" takes characters 0–2 and 4–6, with the newline at 3. Both ranges
        // must carry a StyleSpan, so the bold flag "b" survives the line break.
        val lines = Spannable(JSONArray("""[{"t": "one\ntwo", "b": true}]"""))
        assertTrue(lines.getSpans(0, 3, StyleSpan::class.java).isNotEmpty() && lines.getSpans(4, 7, StyleSpan::class.java).isNotEmpty())
    }
}
