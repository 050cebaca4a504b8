/*
 * Decides whether a map action at a tapped point may run, based on which regions the user can use.
 * If allowed, it runs block and returns true; otherwise it shows a message or a paywall popover
 * and returns false. The first overload fetches shop data from App.shared and stops early if none
 * is loaded. The second does the region checks. showPayWallMessage builds a popover that offers a
 * flatrate button plus one button for each map covering the point, anchored at the point on
 * screen.
 */
package de.velviren.adfckarten.misc

import android.graphics.Rect
import android.view.Gravity
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.message
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

fun MapView.withPayWall(
    point: GeoPoint,
    showMapDetails: (ShopData, MapDescription) -> Unit,
    showSubscriptionOptions: () -> Unit,
    block: () -> Unit
): Boolean {
    // Without loaded shop data no region can be checked, so the user gets a message and block is
    // skipped.
    val shopData = App.shared.shopDataLoader.shopDataIfLoaded() ?: run {
        context.message("Function not available at this time")
        return false
    }
    return withPayWall(shopData, point, showMapDetails, showSubscriptionOptions, block)
}

fun MapView.withPayWall(
    shopData: ShopData,
    point: GeoPoint,
    showMapDetails: (ShopData, MapDescription) -> Unit,
    showSubscriptionOptions: () -> Unit,
    block: () -> Unit
): Boolean {
    val geoLocation = GeoLocation(point.latitude, point.longitude)
    // True when the point lies inside any region area, whether or not it has been bought.
    val containsEnabledRegionArea = shopData.regionAreas.containsLocation(geoLocation)
    // An active or grace flatrate unlocks every region area, while without one only areas whose
    // mapId is among the purchased map ids count.
    val containsActiveRegionArea = if (App.shared.purchasedMaps.isFlatrateActive
            || App.shared.purchasedMaps.isGraceFlatrateActive)
        containsEnabledRegionArea
    else shopData.regionAreas.areas.any { regionArea ->
        regionArea.area.containsLocation(geoLocation)
                && App.shared.purchasedMaps.mapIds.contains(regionArea.mapId)
    }
    // A separate check passes areas whose map is in purchasedOrFreeMapDescriptions, so points in
    // free maps are allowed without a purchase or flatrate.
    val containsPaidRegionArea = shopData.regionAreas.areas.any { regionArea ->
        regionArea.area.containsLocation(geoLocation) && shopData.purchasedOrFreeMapDescriptions()
                .any { mapDescription -> mapDescription.id == regionArea.mapId }
    }

    // Example: a point in an area whose map is neither bought nor free, with no flatrate, makes
    // both flags false and the enabled flag true, so the paywall appears. A point outside every
    // area only gets the regions-only message.
    return if (!containsActiveRegionArea && !containsPaidRegionArea) {
        if (containsEnabledRegionArea) {
            showPayWallMessage(
                shopData,
                point,
                showMapDetails,
                showSubscriptionOptions
            )
            false
        } else {
            context.message(R.string.route_planning_in_regions_only)
            false
        }
    } else {
        block()
        true
    }
}

/**
 * Each button dismisses the popover before calling its callback, so the next screen opens with the
 * popover gone.
 */
fun MapView.showPayWallMessage(
    shopData: ShopData,
    geoPoint: GeoPoint,
    showMapDetails: (ShopData, MapDescription) -> Unit,
    showSubscriptionOptions: () -> Unit
) {
    val geoLocation = GeoLocation(latitude = geoPoint.latitude, longitude = geoPoint.longitude)
    val popover = Popover(context)
    val containerView = ColumnView(popover.context).apply {
        setPaddingDp(largeSpaceDp, largeSpaceDp, largeSpaceDp, largeSpaceDp)
        layoutParams().widthDp(300f).wrapHeight()
    }
    AppStyle.subtitleTextView(popover.context, popover.context.getString(R.string.route_planning_in_purchased_regions_only)).apply {
        isSingleLine = false
        gravity = Gravity.CENTER
    }.also { containerView.add(it, HorizontalAlignment.Fill) }
    containerView.add(
        AppStyle.textButton(
            popover.context,
            R.string.flatrate,
            action = {
                popover.dismiss()
                showSubscriptionOptions.invoke()
            }
        ),
        HorizontalAlignment.Fill
    )
    // One button is added for each containing area whose latest map description exists and is not
    // hidden; other areas add nothing.
    shopData.regionAreas.areas.forEach { regionArea ->
        if (regionArea.area.containsLocation(geoLocation)) {
            val mapDescription =
                shopData.latestVersionMapDescriptionWithId(regionArea.mapId)
            if (mapDescription != null && !mapDescription.isHidden) {
                containerView.add(
                    AppStyle.textButton(
                        popover.context,
                        mapDescription.name,
                        action = {
                            popover.dismiss()
                            showMapDetails.invoke(shopData, mapDescription)
                        }
                    ),
                    HorizontalAlignment.Fill
                )
            }
        }
    }
    popover.contentView = containerView
    // The anchor is a zero-size rect at the point's pixel position, worked out through the map
    // projection inside the lambda rather than once up front.
    popover.show(this, {
        val point = projection.toPixels(geoPoint, null)
        Rect(point.x, point.y, point.x, point.y)
    })
}
