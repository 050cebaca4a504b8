/*
 * Builds the popover menus shown on a map: a full context menu for a tapped point and a smaller
 * routing-only menu. Both paths put a padded ColumnView into a new Popover, fill it with the
 * shared routing section from addRoutingMenu, and anchor it at the point's screen position. Every
 * button dismisses the popover before calling the routing controller or one of the callbacks
 * passed to the constructor.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Rect
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.withPayWall
import de.velviren.adfckarten.routing.RoutingController
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class MapContextMenuManager(
    val context: Context,
    val routingController: RoutingController,
    val showMapDetails: (ShopData, MapDescription) -> Unit,
    val showSubscriptionOptions: () -> Unit,
    val showRoutingNotes: () -> Unit,
    val createMarker: (loc: GeoLocation) -> Unit,
) {
    /**
     * Returns false without showing anything when there is no point or the shop data has not
     * finished loading. Otherwise it shows the routing section, a new-marker button, and one
     * button for each visible map whose region area contains the point, then returns true.
     */
    fun handleGesture(mapView: MapView, p: GeoPoint?): Boolean {
        val shopData = App.shared.shopDataLoader.shopDataIfLoaded()
        if (p == null || shopData == null) return false
        val point = GeoLocation(p.latitude, p.longitude)
        val popover = Popover(context)
        val column = ColumnView(popover.context).apply {
            setPaddingDp(largeSpaceDp, largeSpaceDp, largeSpaceDp, largeSpaceDp)
            addRoutingMenu(popover, point)
            addSpace(mediumSpaceDp)
            add(
                AppStyle.subtitleTextView(popover.context, popover.context.getString(R.string.new_marker)),
                HorizontalAlignment.Center,
            )
            add(AppStyle.textButton(popover.context, R.string.new_marker) {
                popover.dismiss()
                createMarker(p)
            }, HorizontalAlignment.Center)
            // Makes the "regions here" heading appear once, just before the first matching map,
            // and not at all if no area matches.
            var showSubtitle = true
            for (el in shopData.regionAreas.areas) {
                if (el.area.containsLocation(point)) {
                    // Find the map for this area
                    val map = shopData.latestVersionMapDescriptionWithId(el.mapId) ?: continue
                    if (map.isHidden) continue

                    if (showSubtitle) {
                        addSpace(mediumSpaceDp)
                        add(
                            AppStyle.subtitleTextView(popover.context, popover.context.getString(R.string.regions_here)),
                            HorizontalAlignment.Center,
                        )
                        showSubtitle = false
                    }
                    add(AppStyle.textButton(popover.context, map.name) {
                        popover.dismiss()
                        showMapDetails(shopData, map)
                    }, HorizontalAlignment.Center)
                }
            }
        }
        popover.contentView = column
        // The anchor is a zero-size Rect at the point's pixel position in the current map
        // projection, so the popover points at the exact spot.
        popover.show(mapView) {
            mapView.projection.toPixels(p, null).let {
                Rect(it.x, it.y, it.x, it.y)
            }
        }
        return true
    }

    fun showNavigateMenu(mapView: MapView, geoPoint: GeoPoint) {
        // The menu is built and shown only inside the block passed to withPayWall, together with
        // the map-details and subscription callbacks.
        mapView.withPayWall(geoPoint, showMapDetails, showSubscriptionOptions) {
            val popover = Popover(mapView.context)
            val column = ColumnView(popover.context).apply {
                setPaddingDp(largeSpaceDp, largeSpaceDp, largeSpaceDp, largeSpaceDp)

                addRoutingMenu(popover, GeoLocation(geoPoint.latitude, geoPoint.longitude))
            }
            popover.contentView = column
            popover.show(mapView) {
                mapView.projection.toPixels(geoPoint, null).let {
                    Rect(it.x, it.y, it.x, it.y)
                }
            }
        }
    }

    /**
     * Inside the ColumnView receiver and the RowView apply block, a bare context resolves to the
     * view's own context, so the manager's context is named explicitly where it is meant.
     */
    private fun ColumnView.addRoutingMenu(popover: Popover, location: GeoLocation) {
        // Row with header and notes
        add(RowView(this@MapContextMenuManager.context).apply {
            spacingDp = mediumSpaceDp
            add(AppStyle.subtitleTextView(context, context.getString(R.string.route_planning)), VerticalAlignment.Center, 0f)
            add(AppStyle.textButton(context, R.string.notes) {
                popover.dismiss()
                showRoutingNotes()
            }, VerticalAlignment.Center, 0f)
        }, HorizontalAlignment.Center)

        add(AppStyle.textButton(this@MapContextMenuManager.context, R.string.route_from_here) {
            popover.dismiss()
            routingController.setStartPoint(location, false)
        }, HorizontalAlignment.Center)

        add(AppStyle.textButton(this@MapContextMenuManager.context, R.string.route_to_here) {
            popover.dismiss()
            routingController.setEndPoint(location, false)
        }, HorizontalAlignment.Center)

        // The add-point button appears only if canAddPoint() is true when the menu is built; it is
        // not checked again on tap.
        if (routingController.canAddPoint()) {
            val managerContext = this@MapContextMenuManager.context
            add(AppStyle.textButton(managerContext, managerContext.getString(R.string.add_route_point)) {
                popover.dismiss()
                routingController.addPoint(location)
            }, HorizontalAlignment.Center)
        }
    }

    /**
     * The GeoPoint parameter makes this overload the one picked by createMarker(p) above; invoke
     * is called explicitly so that it reaches the constructor's lambda property and not this
     * method again.
     */
    private fun createMarker(p: GeoPoint) {
        val location = GeoLocation(p.latitude, p.longitude)
        createMarker.invoke(location)
    }
}
