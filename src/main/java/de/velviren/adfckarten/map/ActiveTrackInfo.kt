package de.velviren.adfckarten.map

import de.ralrolix.kotlinutil.gpx.Track

/**
 * The track shown on the map; the id is the path of its GPX file.
 */
data class ActiveTrackInfo(val id: String, val track: Track)
