package de.velviren.adfckarten.map

import de.ralrolix.kotlinutil.gis.GeoLocation

/**
 * Creates a marker at the given location, used when dealing with a long press.
 */
internal class OsmdroidMapViewControllerLongPressMarker(
    private val controller: OsmdroidMapViewController,
) : (GeoLocation) -> Unit {
    override fun invoke(location: GeoLocation) {
        // This delegates to the same marker creation as the navigate-to-point variant.
        this.controller.actions.createMarker(location)
    }
}
