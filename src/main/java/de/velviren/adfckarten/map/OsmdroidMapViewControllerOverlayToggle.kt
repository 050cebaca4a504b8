package de.velviren.adfckarten.map

/**
 * Enables or disables both KML overlays and redraws the map.
 */
internal class OsmdroidMapViewControllerOverlayToggle(
    private val outlineOverlay: KMLOverlay,
    private val labelOverlay: KMLOverlay,
    private val controller: OsmdroidMapViewController,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        this.outlineOverlay.setEnabled(enabled)
        this.labelOverlay.setEnabled(enabled)
        // Redraw once, after both overlays are switched, so the next frame shows them in the same
        // state.
        this.controller.mapView.invalidate()
    }
}
