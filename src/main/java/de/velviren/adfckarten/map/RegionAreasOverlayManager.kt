package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.onSuccess
import de.velviren.adfckarten.App
import de.velviren.adfckarten.shop.ShopData
import org.osmdroid.views.overlay.FolderOverlay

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
        // Copy the items first, because removing them while iterating the live list would fail.
        // Clearing means a repeated load replaces the areas instead of duplicating them.
        overlay.items.toList().forEach { item ->
            overlay.remove(item)
        }
        shopData.regionAreas.areas.forEach { regionArea ->
            overlay.add(regionArea.overlay(mapView.context))
        }
    }
}
