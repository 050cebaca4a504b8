package de.velviren.adfckarten.map

import de.velviren.adfckarten.shop.ShopData

/**
 * Passes new shop data to both KML overlays and redraws the map. Null data is ignored.
 */
internal class OsmdroidMapViewControllerShopDataUpdate(
    private val outlineOverlay: KMLOverlay,
    private val labelOverlay: KMLOverlay,
    private val controller: OsmdroidMapViewController,
) : (ShopData?) -> Unit {
    override fun invoke(data: ShopData?) {
        // Null leaves both overlays on their previous shop data and skips the redraw.
        if (data != null) {
            this.outlineOverlay.shopData = data
            this.outlineOverlay.invalidate()
            this.labelOverlay.shopData = data
            this.labelOverlay.invalidate()
            this.controller.mapView.invalidate()
        }
    }
}
