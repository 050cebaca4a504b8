package de.velviren.adfckarten.map

import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData

/**
 * Shows map details, used when dealing with a long press.
 */
internal class OsmdroidMapViewControllerLongPressDetails(
    private val controller: OsmdroidMapViewController,
) : (ShopData, MapDescription) -> Unit {
    override fun invoke(shopData: ShopData, mapDescription: MapDescription) {
        // Details are anchored at the map view. This matches the navigate-to-point variant.
        this.controller.actions.showMapDetails(shopData, mapDescription, this.controller.mapView)
    }
}
