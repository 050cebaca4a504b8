package de.velviren.adfckarten.tracks

import de.ralrolix.kotlinutil.gpx.Track

// wraps a gpx track with an editable name (defaulting to the track's name) and a description
class UserTrack(val track: Track, var description: String) {

    /**
     * taken from the track once, so renaming leaves track.name unchanged.
     */
    var name = track.name ?: ""

}
