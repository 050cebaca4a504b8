package de.velviren.adfckarten.shop

import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.App
import de.velviren.adfckarten.map.InstalledMaps

fun MapDescription.isInstalled(): Boolean = InstalledMaps.shared().isInstalled(id, version)

fun MapDescription.isInstalledAnyVersion(): Boolean = InstalledMaps.shared().isInstalledAnyVersion(id)

fun MapDescription.isPurchased(): Boolean = App.shared.purchasedMaps.mapIds.contains(id)

fun MapDescription.isPurchasedOrFree(): Boolean = isPurchased() || isFree


fun MapDescription.isIncludedInSubscription(): Boolean {
    // Hidden maps are never covered, even while a flatrate or its grace period is active.
    if (isHidden){ return false }
    return App.shared.purchasedMaps.isFlatrateActive || App.shared.purchasedMaps.isGraceFlatrateActive
}

fun MapDescription.isUpdate(): Boolean {
    val hasUpdate = InstalledMaps.shared().maps
        .firstOrNull { it.id == id && it.version < version }
        ?: return false

    // An older installed version alone is not enough; its directory under mapsDir must still
    // exist.
    val installationsNeedingUpdates = appendingPathComponent(InstalledMaps.shared().mapsDir(), id)

    return installationsNeedingUpdates.exists()

}
