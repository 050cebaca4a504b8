/*
 * Forwards shop data and a map description to the controller's actions to show map details,
 * passing the map view along, when navigating to a point.
 */
package de.velviren.adfckarten.map

import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData

/**
 * Shows map details, used when navigating to a point.
 */
internal class OsmdroidMapViewControllerNavigateMapDetails(
    private val controller: OsmdroidMapViewController,
) : (ShopData, MapDescription) -> Unit {
    override fun invoke(shopData: ShopData, mapDescription: MapDescription) {
        this.controller.actions.showMapDetails(shopData, mapDescription, this.controller.mapView)
    }
}
