/*
 * Draws the outline of each region area from the shop data beneath the other map overlays, grouped
 * in one FolderOverlay. The folder is attached at construction and filled when the loaded shop
 * data arrives, after which the map is redrawn.
 */
package de.velviren.adfckarten.map

import android.content.Context
import de.ralrolix.androidutilkotlin.onSuccess
import de.velviren.adfckarten.App
import de.velviren.adfckarten.base.RegionAreas
import de.velviren.adfckarten.shop.ShopData
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Polyline

class RegionAreasOverlayManager(val mapView: AppMapView) {

    private val overlay = FolderOverlay()

    init {
        mapView.setUnderlay(overlay)

        val shopDataLoading = App.shared.shopDataLoader.get(false)
        shopDataLoading.onSuccess { shopData ->
            setupOverlays(shopData)
            mapView.invalidate()
        }
    }

    private fun setupOverlays(shopData: ShopData) {
        // The item list is copied first so that removing items does not change the list being
        // iterated; a repeated call therefore replaces the outlines instead of adding duplicates.
        overlay.items.toList().forEach { item ->
            overlay.remove(item)
        }
        shopData.regionAreas.areas.forEach { regionArea ->
            overlay.add(regionArea.overlay(mapView.context))
        }
    }
}

fun RegionAreas.RegionArea.overlay(context: Context): Polyline {
    return RegionPolyline(context, this)
}
