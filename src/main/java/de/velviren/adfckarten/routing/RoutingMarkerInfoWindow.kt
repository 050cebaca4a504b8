/*
 * Shows a single 'remove point' button inside an osmdroid marker info window. Pressing it asks the
 * tapped intermediate marker to remove its point, then closes the window. The init block puts the
 * button in a padded row, wraps that in a rounded, toolbar-coloured container and adds it to the
 * inflated window view. onOpen must run before the button is pressed, because it records which
 * marker the button acts on.
 */
package de.velviren.adfckarten.routing

import android.graphics.Color
import android.widget.Button
import android.view.ViewGroup
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.smallSpaceDp
import de.velviren.adfckarten.R
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

/**
 * Simple implementation of an info window to display the ’remove point’
 * button.
 */
class RoutingMarkerInfoWindow(mapView: MapView) : MarkerInfoWindow(R.layout.adfc_karten_marker_info_window, mapView) {
    private var marker: IntermediatePointMarker? = null

    val closeButton: Button = AppStyle.textButton(mapView.context, R.string.remove_point) {
        removePoint()
    }

    val infoWindowView: ViewGroup = mView as ViewGroup

    init {
        infoWindowView.setBackgroundColor(Color.WHITE)

        val context = mapView.context

        RowView(context).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            setPaddingDp(largeSpaceDp, smallSpaceDp, largeSpaceDp, smallSpaceDp)
            add(closeButton, VerticalAlignment.Center)
        }.also {
            RoundedCornerLayout(context, AppStyle.config.smallCornerRadiusDp).apply {
                addView(it, LayoutParamConstants.fillFill)
                setBackgroundColor(AppStyle.config.toolbarBgColor)
            }.also {
                infoWindowView.addView(it, LayoutParamConstants.fillFill)
            }
        }
        view.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onOpen(item: Any?) {
        if (item is Marker) {
            // Any other kind of marker leaves this null, so the button then only closes the
            // window.
            marker = item as? IntermediatePointMarker
            mMarkerRef = item
        }
    }

    private fun removePoint() {
        marker?.removePoint()
        // The window is closed even when no marker was recorded, so it never stays open after a
        // press.
        close()
    }
}
