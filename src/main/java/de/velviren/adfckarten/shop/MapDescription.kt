/*
 * Describes one downloadable map, built either from a JSON object or as a fixed sample for tests.
 * The JSON constructor reads each key through the companion's helpers, so a missing optional key
 * becomes null, an empty list or false, while a missing "id" or "name" throws. Each instance
 * builds its search item from its keywords when it is created, whichever constructor made it.
 */
package de.velviren.adfckarten.shop

import de.ralrolix.androidutilkotlin.TextSearchIndex
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.map
import de.ralrolix.kotlinutil.optStringOrNull
import de.velviren.adfckarten.misc.join
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Values never change after construction; nullable fields mark details an entry may omit, and
 * regions and keywords are empty rather than null when absent.
 */
class MapDescription(val id: String,
                     val version: Float,
                     val date: Date?,
                     val name: String,
                     val regions: List<String>,
                     val seriesid: String?,
                     val edition: String?,
                     val isFree: Boolean,
                     val productId: String?,
                     val previewURL: String?,
                     val center: GeoLocation?,
                     val packageFileName: String?,
                     val fileSizeInfo: String?,
                     val scaleInfo: String?,
                     val printMapLink: String?,
                     val keywords: List<String>,
                     val subtitle: String?,
                     val detailInfoLine1: String?,
                     val detailInfoLine2: String?,
                     val detailInfoLine3: String?,
                     val importantNotice: String?,
                     val emailButtonTitle: String?,
                     val emailSubject: String?,
                     val emailBody: String?,
                     val isHidden: Boolean) {

    /**
     * Built once at construction from the keywords passed in, combined with join using a single
     * space, and pointing back to this description so a text search can return the map itself.
     */
    val textSearchItem = TextSearchIndex.Item(keywords.join(" "), this)

    /**
     * getString throws JSONException when "id" or "name" is missing, so such an entry cannot be
     * built; a missing "version" gives 0.0, narrowed to Float, and the key "playstoreid" fills
     * productId.
     */
    constructor(json: JSONObject) : this(
            id = json.getString("id"),
            version = json.optDouble("version", 0.0).toFloat(),
            date = parseDate(json),
            name = json.getString("name"),
            regions = parseStrings(json.optJSONArray("regions")),
            seriesid = json.optStringOrNull("seriesid"),
            edition = json.optStringOrNull("edition"),
            isFree = json.optBoolean("free-download", false),
            productId = json.optStringOrNull("playstoreid"),
            previewURL = json.optStringOrNull("preview"),
            center = parseCenter(json),
            packageFileName = json.optStringOrNull("file"),
            fileSizeInfo = json.optStringOrNull("filesize"),
            scaleInfo = json.optStringOrNull("scale"),
            printMapLink = json.optStringOrNull("print-map-link"),
            keywords = parseStrings(json.optJSONArray("keywords")),
            subtitle = json.optStringOrNull("subtitle"),
            detailInfoLine1 = json.optStringOrNull("detail-info-line-1"),
            detailInfoLine2 = json.optStringOrNull("detail-info-line-2"),
            detailInfoLine3 = json.optStringOrNull("detail-info-line-3"),
            importantNotice = json.optStringOrNull("important-notice"),
            emailButtonTitle = json.optStringOrNull("email-button-title"),
            emailSubject = json.optStringOrNull("email-subject"),
            emailBody = json.optStringOrNull("email-body"),
            isHidden = json.optBoolean("hidden", false)
    )

    companion object {
        // Shared by parseDate; text is read as year-month-day in the default time zone and locale,
        // and text that does not match makes parse throw ParseException, which leaves the JSON
        // constructor.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        // Sample with every text field filled except productId, previewURL and printMapLink, no
        // date, a center built from 50.0 and 11.0, and both flags false.
        fun testMapDescription() = MapDescription(
                id = "test",
                version = 0f,
                date = null,
                name = "Test",
                regions = listOf("1"),
                seriesid = "1",
                edition = "Ausgabe X",
                isFree = false,
                productId = null,
                previewURL = null,
                center = GeoLocation(50.0, 11.0),
                packageFileName = "test.zip",
                fileSizeInfo = "200 MB",
                scaleInfo = "1:75000",
                printMapLink = null,
                keywords = listOf("test1", "test2"),
                subtitle = "Subtitle",
                detailInfoLine1 = "Detail 1",
                detailInfoLine2 = "Detail 2",
                detailInfoLine3 = "Detail 3",
                importantNotice = "Important notice",
                emailButtonTitle = "E-Mail Feedback",
                emailSubject = "Subject",
                emailBody = "Body",
                isHidden = false
        )

        // An absent "date" key gives null instead of reaching the parser.
        private fun parseDate(json: JSONObject): Date? {
            val text = json.optStringOrNull("date")
                    ?: return null
            return dateFormat.parse(text)
        }

        // A missing array gives an empty list; each entry is cast with as?, so an entry that is
        // not a string does not throw at the cast.
        private fun parseStrings(array: JSONArray?): List<String> {
            return array?.map { it as? String } ?: listOf()
        }

        // A missing "center" gives null. Otherwise the first two entries are read as numbers,
        // whole or decimal, and fewer than two entries makes getDouble throw JSONException.
        private fun parseCenter(json: JSONObject): GeoLocation? {
            // optJSONArray also returns null when "center" holds something other than an array, so
            // that case too gives null.
            val array = json.optJSONArray("center") ?: return null
            return GeoLocation(array.getDouble(0), array.getDouble(1))
        }
    }
}
