package de.velviren.adfckarten.map

import de.ralrolix.kotlinutil.gis.GeoLocation

/**
 * Creates a marker at the given location, used when navigating to a point.
 */
internal class OsmdroidMapViewControllerNavigateMarker(
    private val controller: OsmdroidMapViewController,
) : (GeoLocation) -> Unit {
    override fun invoke(location: GeoLocation) {
        // This delegates to the same marker creation as the long-press variant.
        this.controller.actions.createMarker(location)
    }
}
