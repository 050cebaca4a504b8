/*
 * Warns once about the OSM layer when the map zooms past the highest regional-map zoom level. A
 * map listener checks each zoom event. The first time the limit is passed, the warning dialog
 * appears, but only if the OSM layer is visible and the Settings flag shows no earlier warning.
 * The dialog's positive button calls showLayers. dispose removes the listener.
 */
package de.velviren.adfckarten.map

import android.app.AlertDialog
import android.util.Log
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import kotlin.math.ceil
import org.osmdroid.events.MapAdapter
import org.osmdroid.events.MapListener
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class OSMMapWarningController(val mapView: MapView, val showLayers: () -> Unit) {
	var handled: Boolean = false
	val mapListener: MapListener
	
	init {
		// The fractional limit is rounded up, so with 15.3 the warning starts above 16, such as at
		// 16.1.
		val maxGeoTiffZoomLevel = ceil(Config.shared.maxGeoTiffZoomLevelFractional).toInt()
		
		mapListener = object : MapAdapter() {
			override fun onZoom(event: ZoomEvent) : Boolean {
				if (mapView.zoomLevelDouble > maxGeoTiffZoomLevel) {
					Log.i(javaClass.name, "Zoom level: ${mapView.zoomLevelDouble}")
					handleGeoTiffZoomLevelExceeded()
				}
				return false
			}
		}
		
		mapView.addMapListener(mapListener)
	}
	
	fun dispose() {
		mapView.removeMapListener(mapListener)
	}
	
	private fun handleGeoTiffZoomLevelExceeded() {
		if (handled) return
		// Set before the Settings checks, so this instance checks them only once, even when no
		// dialog results.
		handled = true
		
		if (Settings.shared().osmMapWarningShown || !Settings.shared().osmLayerVisibleProperty.value) return
		// Set before the dialog is shown, so a warning that is cancelled still counts as shown.
		Settings.shared().osmMapWarningShown = true
		
		AlertDialog.Builder(mapView.context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.osm_map_first_appearance_warning)
			.setPositiveButton(R.string.disable_osm_map) { _, _ ->
				showLayers()
			}
			.setNegativeButton(android.R.string.cancel) { _, _ ->
				
			}
			.show()
	}
}
