/*
 * Holds the summary of one user track and converts it to and from a flat JSONObject using the
 * companion's key names. The JSON constructor reads exactly the fields json() writes, and
 * forUserTrack builds an item from a full UserTrack by measuring it with TrackInfo.
 */
package de.velviren.adfckarten.tracks

import de.ralrolix.kotlinutil.doubleOrNull
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.intOrNull
import org.json.JSONException
import org.json.JSONObject

class UserTrackItem(
    var id: String,
    var name: String,
    val distanceM: Double?,
    val altDiffTotals: ElevationProfile.Totals?,    // null, wenn keine Höhendaten verfügbar
    val durationS: Long?
) {
    /**
     * Id and name are required, because getString throws JSONException when either is missing. The
     * other fields become null when absent.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
        json.getString(keyId),
        json.getString(keyName),
        json.doubleOrNull(keyDistanceM),
        kotlin.run {
            val up = json.intOrNull(keyAltDiffUpM)
            val down = json.intOrNull(keyAltDiffDownM)
            // Climb and descent are kept only as a pair. If one key is missing, both are dropped
            // and altDiffTotals is null.
            if (up != null && down != null) {
                ElevationProfile.Totals(up, down)
            } else {
                null
            }
        },
        json.intOrNull(keyDurationS)?.toLong()
    )

    @Throws(JSONException::class)
    fun json(): JSONObject {
        val json = JSONObject()
        json.put(keyId, id)
        json.put(keyName, name)
        // org.json removes a key whose value is null, so absent fields stay absent and read back
        // as null.
        json.put(keyDistanceM, distanceM)
        json.put(keyAltDiffUpM, altDiffTotals?.up)
        json.put(keyAltDiffDownM, altDiffTotals?.down)
        json.put(keyDurationS, durationS)
        return json
    }

    companion object {
        val keyId = "id"
        val keyName = "name"
        val keyDistanceM = "distanceM"
        val keyAltDiffUpM = "altDiffUpM"
        val keyAltDiffDownM = "altDiffDownM"
        val keyDurationS = "durationS"

        fun forUserTrack(userTrack: UserTrack, id: String): UserTrackItem {
            val info = TrackInfo(userTrack.name, userTrack.description, userTrack.track)
            // A profile whose maxAltitude is exactly -1000.0 also counts as having no elevation
            // data.
            return UserTrackItem(
                id,
                userTrack.name,
                info.distance,
                // Höhenwerte unter -1000 m bedeuten: keine Höhendaten vorhanden
                if (info.elevationProfile.maxAltitude > -1000.0) info.elevationProfile.totals else null,
                info.durationSeconds
            )
        }
    }
}
