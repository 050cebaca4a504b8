/*
 * Builds a map info bubble for osmdroid markers: the constructor puts an icon, a title over a
 * distance subtitle, and navigate, info and close buttons into one rounded row inside the inflated
 * layout. When the map opens the window for a Marker, onOpen stores it, fills the views and shows
 * the info and close buttons only if the marker implements MarkerWithInfo or ClosableMarker. A
 * button tap goes back to that marker, or, for navigation, to the onNavigate callback with the
 * marker's position.
 */
package de.velviren.adfckarten.map

import android.graphics.Color
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

// Marker can be closed or removed.
internal interface ClosableMarker {
	// User has clicked the close icon. Remove the marker.
	fun closeMarker()
}

internal class InfoWindowImpl(mapView: MapView, val onNavigate: (GeoPoint) -> Unit) :
    MarkerInfoWindow(R.layout.adfc_karten_marker_info_window, mapView) {
    /**
     * Set only in onOpen. Before the first Marker opens, updateLocation hides the subtitle and
     * navigate does nothing.
     */
    private var marker: Marker? = null

    val imageView = ImageView(mapView.context).apply {
        ViewLayoutParams(this).widthDp(40f)
            .heightDp(40f)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val titleView = AppStyle.contentTextView(mapView.context, "")
    val subtitleView = AppStyle.smallContentTextView(mapView.context, "")

    val closeButton = AppStyle.tintedButton(mapView.context, R.drawable.cancel, ::closeMarker)
    val infoButton = AppStyle.tintedButton(mapView.context, R.drawable.info, ::showInfo)
    val navigateButton = AppStyle.tintedButton(mapView.context, R.drawable.navigate, ::navigate)
    /**
     * The view the base class inflates from the layout resource. The init block adds the rounded
     * content to it, so the layout's root must be a ViewGroup or this cast throws.
     */
    val infoWindowView = mView as ViewGroup

    init {
        infoWindowView.setBackgroundColor(Color.WHITE)
        val smallPadding = AppStyle.config.smallSpaceDp
        val mediumPadding = AppStyle.config.mediumSpaceDp
        val largePadding = AppStyle.config.largeSpaceDp
        val rowView = RowView(mapView.context).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            setPaddingDp(largePadding, smallPadding, largePadding, smallPadding)
            add(imageView, VerticalAlignment.Center)
            val titleAndSubtitleView = ColumnView(context).apply {
                spacingDp = AppStyle.config.smallSpaceDp
                add(titleView, HorizontalAlignment.Fill)
                add(subtitleView, HorizontalAlignment.Fill)
            }
            add(titleAndSubtitleView, VerticalAlignment.Center)
            add(navigateButton)
            add(infoButton, VerticalAlignment.Center)
            add(closeButton, VerticalAlignment.Center)
        }
        // Clips the row to rounded corners on the toolbar color, and fills the whole window view.
        val roundedCornerLayout = RoundedCornerLayout(mapView.context, AppStyle.config.smallCornerRadiusDp)
        roundedCornerLayout.addView(rowView, LayoutParamConstants.fillFill)
        roundedCornerLayout.setBackgroundColor(AppStyle.config.toolbarBgColor)
        infoWindowView.addView(roundedCornerLayout, LayoutParamConstants.fillFill)
        // Only the rounded content should be visible
        view.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onOpen(item: Any?) {
        // item can also be a Polygon or Polyline
        if (item is Marker) {
            // Both references are kept because they have different readers: closeMarker and
            // showInfo use mMarkerRef, while updateLocation and navigate use marker.
            marker = item
            mMarkerRef = item
            imageView.setImageDrawable(item.image)
            titleView.text = item.title
            // Takes the last location known to the app-wide observable. If it is null, the
            // subtitle is hidden.
            updateLocation(App.shared.locationObservable.location)
            // Close and info are shown only when the marker has the matching interface, and the
            // same interfaces gate the handlers below.
            closeButton.setVisibleOrGone(item is ClosableMarker)
            infoButton.setVisibleOrGone(item is MarkerWithInfo)
            imageView.setVisibleOrGone(item.image != null)
        }
    }

    /**
     * Public, so a caller can refresh the distance when the device location changes. It shows the
     * distance from currentLocation to the opened marker as formatted by formatDistanceInMeters,
     * or clears and hides the subtitle when either point is unknown.
     */
    fun updateLocation(currentLocation: Location?) {
        val markerLocation = marker?.position
        if (currentLocation != null && markerLocation != null) {
            subtitleView.visibility = View.VISIBLE
            val distances = GeoLocations.distance(
                currentLocation.latitude, currentLocation.longitude, markerLocation.latitude, markerLocation.longitude,
                0.0, 0.0
            )
            subtitleView.text = SimpleFormatting.formatDistanceInMeters(distances)
        } else {
            subtitleView.text = ""
            subtitleView.visibility = View.GONE
        }
    }

    /**
     * Asks the marker to remove itself and then closes this window. A marker without
     * ClosableMarker is left alone, and the window stays open.
     */
    private fun closeMarker() {
        (mMarkerRef as? ClosableMarker)?.let {
            it.closeMarker()
            close()
        }
    }

    private fun showInfo() {
        (mMarkerRef as? MarkerWithInfo)?.showMarkerInfo()
    }

    /**
     * Passes the marker's position to onNavigate. Nothing happens if no marker has been opened.
     */
    private fun navigate() {
        marker?.position?.let {
            onNavigate(it)
        }
    }
}
