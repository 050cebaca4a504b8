/*
 * Checks the GPX track format and the elevation profile. A track with two segments and some
 * missing elevations and times is written to bytes and read back field by field. Broken input must
 * fail with the format's own exceptions. Elevation totals, extremes, distance and smoothing are
 * computed from small, hand-counted altitude series.
 */
package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.SimpleXMLElement
import java.io.ByteArrayOutputStream
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GPXTest {
    /**
     * Every point shares longitude 11.0; elevation and time are optional, so their absence can be
     * checked on the way back.
     */
    private fun point(lat: Double, ele: Double?, time: Long?) = Track.Point(lat, 11.0, ele, time?.let { Date(it) })

    @Test
    fun writeAndReadRoundTrip() {
        val t0 = 1_700_000_000_000
        val metadata = SimpleXMLElement("metadata").apply {
            childElements.add(SimpleXMLElement("name", "Tour A"))
            // The ampersand has to be escaped on writing and unescaped on reading to come back
            // unchanged.
            childElements.add(SimpleXMLElement("desc", "River & back"))
        }
        val track = Track("Day 1", listOf(
            Track.Segment(listOf(point(48.0, 500.5, t0), point(48.01, null, t0 + 60_000))),
            Track.Segment(listOf(point(48.02, 480.0, null)))
        ))
        val out = ByteArrayOutputStream()
        GPX(metadata, listOf(track)).write("test", out)

        val gpx = GPX(out.toByteArray().inputStream())
        assertEquals("Tour A", gpx.name())
        assertEquals("River & back", gpx.description())
        val read = gpx.tracks.single()
        assertEquals("Day 1", read.name)
        // Segments stay apart: two points, then one.
        assertEquals(listOf(2, 1), read.segments.map { it.points.size })
        assertEquals(listOf(48.0, 48.01, 48.02), read.points().map { it.latitude })
        assertEquals(listOf(11.0, 11.0, 11.0), read.points().map { it.longitude })
        // A missing elevation or time reads back as null, not as zero.
        assertEquals(listOf(500.5, null, 480.0), read.points().map { it.altitude })
        assertEquals(listOf(t0, t0 + 60_000, null), read.points().map { it.date?.time })
        // Only the first two points carry times, one minute apart, so the duration is 60 s; the
        // untimed third point does not change it.
        assertEquals(60L, read.durationSeconds())
    }

    @Test
    fun invalidInputFails() {
        assertThrows(Track.ParseException::class.java) {
            // A track point without a latitude throws Track.ParseException, while XML that ends
            // early throws GPX.InvalidGPXException.
            GPX("<gpx><trk><trkseg><trkpt lon=\"11\"/></trkseg></trk></gpx>".byteInputStream())
        }
        assertThrows(GPX.InvalidGPXException::class.java) { GPX("<gpx><trk>".byteInputStream()) }
    }

    @Test
    fun elevationProfileTotals() {
        val points = listOf(100.0, 110.4, 105.0, 120.0).mapIndexed { i, ele -> point(48.0 + i * 0.01, ele, null) }
        val profile = ElevationProfile(Track(null, listOf(Track.Segment(points))))
        // 100 → 110.4 → 105 → 120 climbs 10.4 + 15 = 25.4 and descends 5.4; the totals are
        // expected as whole metres, 25 and 5.
        assertEquals(25, profile.totals.up)
        assertEquals(5, profile.totals.down)
        assertEquals(120.0, profile.maxAltitude, 0.0)
        assertEquals(100.0, profile.minimumPoint().altitude, 0.0)
        // Three steps of 0.01° of latitude, about 1111.95 m each.
        assertEquals(3 * 1111.95, profile.distance(), 0.1)
    }

    @Test
    fun smoothedKeepsHillTopsAndValleyBottomsThatAreResetPoints() {
        // Each step crosses the threshold, so the top and the bottom are where the trend was reset.
        val points = listOf(100.0, 110.0, 100.0, 110.0).mapIndexed { i, ele -> point(48.0 + i * 0.01, ele, null) }
        // Each step of 10 m is larger than the 5 m threshold, so no change is smoothed away.
        val smoothed = ElevationProfile(Track(null, listOf(Track.Segment(points)))).smoothed(5.0)
        // Up is 10 + 10 = 20 and down is 10, the same as the raw series.
        assertEquals(20 to 10, smoothed.totals.up to smoothed.totals.down)
    }
}
