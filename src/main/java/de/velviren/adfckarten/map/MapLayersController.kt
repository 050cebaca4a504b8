/*
 * Builds the map-layers popover and keeps the regional-map layer setting in line with which maps
 * are installed. Tapping the overlay button calls showLayers, which builds a column of checkboxes
 * bound to three layer properties in Settings.shared() and shows it in a Popover anchored to that
 * button. The init bindings react to map installs and uninstalls and to the regional-layer
 * setting, and can close the popover and hand the user to the shop through the delegate. dispose
 * releases these controller-wide bindings; the popover's own bindings are released separately.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.view.Popover
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.misc.AppViews

class MapLayersController(val context: Context, val delegate: Delegate) {
	interface Delegate {
		fun showLegend(fromView: View)
		fun showShop()
	}
	
	private var popover: Popover? = null
	
	private val layerButton: ImageButton = AppStyle.tintedButton(context, R.drawable.layers) { showLayers() }
	val layerOverlayButton: FrameLayout = AppViews.mapOverlayView(context, layerButton)
	
	private val bindings: Bindings = Bindings()
	
	init {
		// An install always turns the regional layer on, while an uninstall turns it off only when
		// no installed map remains.
		bindings.onEvents(InstalledMaps.shared().events) { event ->
			when (event) {
				InstalledMaps.Event.MapInstalled ->
					Settings.shared().geoTiffLayerVisibleProperty.value = true
				
				InstalledMaps.Event.MapsUninstalled -> {
					if (InstalledMaps.shared().maps.isEmpty())
						Settings.shared().geoTiffLayerVisibleProperty.value = false
				}
			}
			
		}
		
		// Switching the regional layer on with no maps installed is reverted at once, and the
		// popover is closed and the shop opened instead. The reset to false fires this handler
		// again, but with enabled false it does nothing.
		bindings.add(Settings.shared().geoTiffLayerVisibleProperty) { enabled ->
			if (enabled && InstalledMaps.shared().maps.isEmpty()) {
				Settings.shared().geoTiffLayerVisibleProperty.value = false
				dismissPopover()
				delegate.showShop()
			}
		}
	}
	
	fun showLayers() {
		// The click handler is left empty here and set in the also block below, because it has to
		// dismiss the popover, which does not exist yet.
		val layerLegendButton = AppStyle.textButton(context, "(" + context.getString(R.string.legend) + ")") {}
		// This popover's checkboxes and rule are released when it is dismissed.
		val popoverBindings = Bindings()
		
		ColumnView(context).apply {
			setPaddingDp(largeSpaceDp, largeSpaceDp, largeSpaceDp, largeSpaceDp)
			add(AppStyle.subtitleTextView(context, context.getString(R.string.map_layers)), HorizontalAlignment.Center)
			addSpace(AppStyle.config.mediumSpaceDp)
			add(RowView(context).apply {
				spacingDp = largeSpaceDp
				add(AppStyle.checkBox(context, context.getString(R.string.layer_regional_maps), Settings.shared().geoTiffLayerVisibleProperty, popoverBindings), VerticalAlignment.Center)
				add(layerLegendButton, VerticalAlignment.Center)
			}, HorizontalAlignment.Fill)
			
			add(AppStyle.checkBox(context, context.getString(R.string.layer_region_boundaries), Settings.shared().regionBoundariesLayerVisibleProperty, popoverBindings))
			add(AppStyle.checkBox(context, context.getString(R.string.layer_osm), Settings.shared().osmLayerVisibleProperty, popoverBindings))
			
			val properties = listOf(Settings.shared().geoTiffLayerVisibleProperty, Settings.shared().regionBoundariesLayerVisibleProperty, Settings.shared().osmLayerVisibleProperty)
			
			// Keep at least one layer visible: re-enable a layer if all are switched off
			properties.forEach { property ->
				popoverBindings.add(property) {
					// The property that just changed is the one set back. Example: with regional
					// maps and boundaries already off, unticking OSM leaves none true, so OSM is
					// switched on again.
					if (properties.none { it.value }) property.value = true
				}
			}
			
		}.also {
			val popover = Popover(it)
			popover.onDismiss = { popoverBindings.dispose() }
			popover.show(layerOverlayButton)
			// Only the latest popover is kept, so dismissPopover closes the one shown most
			// recently.
			this.popover = popover
			
			layerLegendButton.setOnClickListener {
				popover.dismiss()
				delegate.showLegend(layerOverlayButton)
			}
		}
	}
	
	fun dismissPopover() {
		popover?.dismiss()
	}
	
	fun dispose() {
		// Releases only the bindings made in init.
		bindings.dispose()
	}
}
