/*
 * Holds the loaded shop content and builds lookups from it. Regions and series are indexed by id.
 * Map descriptions are reduced to the newest version of each id, and the query functions filter
 * that set by hidden, purchase, subscription and update state.
 */
package de.velviren.adfckarten.shop

import android.graphics.Bitmap

import de.velviren.adfckarten.base.RegionAreas

import org.json.JSONObject

class ShopData(
    val regions: List<Region>,
    val serien: List<Serie>,
    val mapDescriptions: List<MapDescription>,
    val overviewImageMapJSON: JSONObject,
    val overviewImageMapImage: Bitmap,
    val regionAreas: RegionAreas,
    val kmlColorsInfo: KMLColorsInfo,
    val isOffline: Boolean,
) {
    val regionMap = regions.associateBy { it.id }
    val serienMap = serien.associateBy { it.id }
    /**
     * An entry is kept only if no entry with the same id has a higher version. For example,
     * versions 1 and 3 of an id leave only 3, and two entries tied at the top version are both
     * kept.
     */
    val latestVersionMapDescriptions =
        mapDescriptions.filter { mapDescription ->
            mapDescriptions.none { it.id == mapDescription.id && it.version > mapDescription.version }
        }

    fun latestVersionMapDescriptionWithId(id: String) = latestVersionMapDescriptions.firstOrNull { it.id == id }

    fun purchasableMapDescriptions() =
        latestVersionMapDescriptions.filter {
            !it.isHidden && !it.isPurchasedOrFree() && !it.isIncludedInSubscription()
        }

    fun updatableMapDescriptions() = latestVersionMapDescriptions.filter { !it.isHidden && it.isUpdate() }

    fun purchasedOrFreeMapDescriptions() =
        latestVersionMapDescriptions.filter {
            !it.isHidden && (it.isPurchasedOrFree() || it.isIncludedInSubscription())
        }

    /**
     * Unlike the other queries, this one checks every version and ignores the hidden flag.
     */
    fun installedMapDescriptions() = mapDescriptions.filter { it.isInstalled() }
}
