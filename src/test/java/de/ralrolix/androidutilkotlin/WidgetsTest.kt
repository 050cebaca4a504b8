/*
 * Checks the layout views, the padding and aspect-ratio frames, the text-field clear button, the
 * elevation-profile bitmap, location filtering, the SharedPreferences helpers, text search and the
 * debounced item search. box builds a view whose layout params carry a fixed height and an
 * optional width in dp. layOut measures a view exactly and lays it out at the origin, after which
 * frame reads the rectangle the container assigned to each child. Expected rectangles are written
 * in dp and passed through px, so they hold at the test display's density.
 */
package de.ralrolix.androidutilkotlin

import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import de.ralrolix.androidutilkotlin.gpx.ElevationProfileImage
import de.ralrolix.androidutilkotlin.layout.AspectRatioFrameLayout
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.view.ViewWithPadding
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.gpx.Track
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the library without the app's start
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * px gives whole pixels for the current density, the same conversion the layouts apply to
     * their dp values.
     */
    private fun px(dp: Int) = context.px(dp.toFloat())
    private fun box(widthDp: Float?, heightDp: Float) = View(context).apply {
        val params = layoutParams().heightDp(heightDp)
        // A null width leaves the width unset, as for top, which gets its width from
        // HorizontalAlignment.Fill.
        widthDp?.let { params.widthDp(it) }
    }
    private fun View.frame() = Rect(left, top, right, bottom)
    private fun View.layOut(widthDp: Int, heightDp: Int) {
        measure(MeasureSpec.makeMeasureSpec(px(widthDp), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(px(heightDp), MeasureSpec.EXACTLY))
        layout(0, 0, px(widthDp), px(heightDp))
    }

    @Test
    fun columnAndRowShareTheFreeSpaceByFlexAndAlignChildren() {
        val top = box(null, 100f)
        val flexible = View(context)
        val right = box(50f, 50f)
        val column = ColumnView(context).apply {
            spacingDp = 10f
            add(top, HorizontalAlignment.Fill)
            add(View(context).apply { visibility = View.GONE })
            add(flexible, HorizontalAlignment.Fill, 1f)
            add(right, HorizontalAlignment.Right)
        }
        // Worked: three visible children leave two 10 dp gaps and the GONE view adds none; 400 −
        // 100 − 50 − 20 = 230 dp go to the flex child, from 110 to 340, and the right-aligned box
        // takes the last 50 dp at the right edge.
        column.layOut(300, 400)
        assertEquals(Rect(0, 0, px(300), px(100)), top.frame())
        assertEquals(Rect(0, px(110), px(300), px(340)), flexible.frame())
        assertEquals(Rect(px(250), px(350), px(300), px(400)), right.frame())
        column.layOut(300, 100) // overfull: no height left for the flexible child
        assertEquals(0, flexible.height)

        val first = box(50f, 20f)
        val filling = View(context)
        val last = box(40f, 30f)
        val row = RowView(context).apply {
            spacingDp = 10f
            add(first, VerticalAlignment.Top)
            add(filling, VerticalAlignment.Fill, 1f)
            add(last, VerticalAlignment.Bottom)
        }
        // Worked: 300 − 50 − 40 − 2 × 10 = 190 dp go to filling, from 60 to 250; last is 30 dp
        // high and bottom-aligned, so it spans 70 to 100.
        row.layOut(300, 100)
        assertEquals(Rect(0, 0, px(50), px(20)), first.frame())
        assertEquals(Rect(px(60), 0, px(250), px(100)), filling.frame())
        assertEquals(Rect(px(260), px(70), px(300), px(100)), last.frame())
        // At 50 dp the fixed widths and gaps already exceed the row, and filling gets 0 rather
        // than a negative width.
        row.layOut(50, 100)
        assertEquals(0, filling.width)
    }

    @Test
    fun framesSizeAndPadTheirChildAndTheClearButtonTakesTapsAtTheFieldsRightEnd() {
        val padded = View(context)
        // The four values are left, top, right and bottom: 300 − 30 = 270 and 400 − 40 = 360 give
        // the child's right and bottom edges.
        ViewWithPadding(padded, 10f, 20f, 30f, 40f).layOut(300, 400)
        assertEquals(Rect(px(10), px(20), px(270), px(360)), padded.frame())

        val filled = View(context)
        AspectRatioFrameLayout(context, 0.5f).apply {
            mode = AspectRatioFrameLayout.Mode.ADJUST_WIDTH
            addView(filled, LayoutParamConstants.fillFill)
        }.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        assertEquals(200 to 100, filled.measuredWidth to filled.measuredHeight)

        // A field right of a 100 dp margin
        val field = EditText(context).apply { setText("Bonn"); setupClearButtonWithAction() }
        field.layout(px(100), 0, px(400), px(50))
        // The touch x is in the field's own coordinates, one pixel inside its right edge, and an
        // ACTION_UP there clears the text.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.width - 1f, 10f, 0))
        assertEquals("", field.text.toString())
    }

    @Test
    fun elevationProfileImageHas50dpPer100mAndA1x1PlaceholderWhenEmpty() {
        // Points step east by 0.01° so the track covers a distance; the third value of each point
        // is its altitude.
        fun profile(vararg altitudes: Double) = ElevationProfile(Track(null, listOf(Track.Segment(
            altitudes.mapIndexed { i, altitude -> Track.Point(50.0, 8.0 + i * 0.01, altitude, null) }))))
        // 105..295 m spans 0..300 m on the scale, 105..495 m spans 0..500 m.
        val low = ElevationProfileImage(context, profile(105.0, 295.0, 200.0)).image(300f)
        val high = ElevationProfileImage(context, profile(105.0, 495.0, 200.0)).image(300f)
        assertEquals(px(300), low.width)
        // The two scales differ by 200 m, and at 50 dp per 100 m the higher image is 100 dp
        // taller.
        assertEquals(2 * px(50), high.height - low.height)

        // Both an empty profile and an image 5000 dp wide give a 1 × 1 bitmap.
        for (bitmap in listOf(ElevationProfileImage(context, profile()).image(300f),
                ElevationProfileImage(context, profile(100.0, 200.0)).image(5000f))) {
            assertEquals(1, bitmap.width)
            assertEquals(1, bitmap.height)
        }
    }

    @Test
    fun locationObservableKeepsOnlyBetterFixes() {
        val observable = LocationObservable(context)
        val seen = mutableListOf<Location?>()
        // The binding fires at once with the current location, null before any fix, which is why
        // seen starts with null.
        observable.bind(0) { seen += it }
        val start = 1_000_000_000L
        fun fix(provider: String, seconds: Int, accuracy: Float) = Location(provider).also {
            it.time = start + seconds * 1000L
            it.accuracy = accuracy
            // Each fix goes straight to onLocationChanged, which passes it on only if it beats the
            // current one.
            observable.onLocationChanged(it)
        }
        val first = fix("gps", 0, 50f)
        fix("network", 60, 100f)                   // newer but less accurate, other provider
        val sameProvider = fix("gps", 60, 150f)    // at most 200 m worse from the same provider
        fix("gps", 70, 400f)                       // 250 m worse
        val moreAccurate = fix("network", 30, 20f) // older but more accurate
        fix("gps", 30 - 121, 1f)                   // older by more than 2 min
        val muchNewer = fix("gps", 30 + 121, 5000f)
        // Trace: the 150 m fix becomes current, so the 400 m fix is compared with 150 m; the 20 m
        // fix at 30 s then becomes current, and the last two are judged against its time, one 121
        // s older and one 121 s newer.
        assertEquals(listOf(null, first, sameProvider, moreAccurate, muchNewer), seen)
        assertEquals(muchNewer, observable.location)
    }

    @Test
    fun sharedPreferencesStoreDatesJsonAndOptionalFloats() {
        val prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE)
        // putDate with null still writes the key, as contains shows below, while getDate reads
        // that entry back as null.
        prefs.edit().putDate("date", Date(1234)).putDate("noDate", null)
            .putJsonValue("json", 7) { JSONObject().put("n", it) }.putString("badJson", "{")
            .putFloatOrNull("float", 1.5f).putFloatOrNull("noFloat", null).apply()
        assertEquals(Date(1234), prefs.getDate("date"))
        assertNull(prefs.getDate("noDate"))
        assertTrue(prefs.contains("noDate"))
        assertEquals(7, prefs.getJsonValue("json") { it.getInt("n") })
        // Unparsable JSON and an absent key both give null instead of throwing.
        assertNull(prefs.getJsonValue("badJson") { it.getInt("n") })
        assertNull(prefs.getJsonValue("missing") { it.getInt("n") })
        assertEquals(1.5f, prefs.getFloatOrNull("float"))
        assertNull(prefs.getFloatOrNull("noFloat"))
    }

    @Test
    fun textSearchMatchesWordPrefixesIgnoringCaseAndDiacritics() {
        // Words are split at non-alphanumeric characters, lowercased and stripped of accents;
        // blank input gives no words.
        assertEquals(listOf("cafe", "bar", "2"), TextSearchIndex.searchWords("Café-Bar 2"))
        assertEquals(listOf<String>(), TextSearchIndex.searchWords("  "))
        val item = TextSearchIndex.Item("Köln Süd, Rhein", 1)
        // Each query word must be a prefix of some word of the item, as rhe is of Rhein and kol of
        // Köln; an empty query matches everything, and nord matches no word.
        assertTrue(item.matches(TextSearchIndex.searchWords("rhe KOL")))
        assertTrue(item.matches(listOf()))
        assertFalse(item.matches(TextSearchIndex.searchWords("Koln Nord")))
    }

    @Test
    fun itemSearchRunsOnce500msAfterTypingStopsAndListsTheResults() {
        val searches = mutableListOf<String>()
        var selected: String? = null
        val controller = ItemSearchController(context, object : ItemSearchController.Delegate<String> {
            override fun search(text: String, completion: (List<String>) -> Unit): Cancelable {
                searches += text
                completion(listOf("$text 1", "$text 2"))
                return Cancelable()
            }
            override fun handleItemSelected(item: String) { selected = item }
            override fun getResultView(item: String, convertView: View?) = TextView(context).apply { text = item }
        })
        val field = controller.searchTextField
        field.setText("Bo")
        // The change 300 ms after Bo restarts the 500 ms wait, so nothing has run 400 ms after
        // Bonn, and at 500 ms exactly one search runs with the latest text.
        idle(300)
        field.setText("Bonn")
        idle(400)
        assertEquals(listOf<String>(), searches)
        idle(100)
        assertEquals(listOf("Bonn"), searches)
        assertEquals(2, controller.resultsView.adapter.count)
        assertEquals(View.VISIBLE, controller.cancelButton.visibility)
        // Position 1 selects the second result.
        controller.resultsView.performItemClick(null, 1, 1)
        assertEquals("Bonn 2", selected)

        // Cancel clears both the field and the results and hides itself again.
        controller.cancelButton.performClick()
        assertEquals("", field.text.toString())
        assertEquals(0, controller.resultsView.adapter.count)
        assertEquals(View.GONE, controller.cancelButton.visibility)
    }
}
