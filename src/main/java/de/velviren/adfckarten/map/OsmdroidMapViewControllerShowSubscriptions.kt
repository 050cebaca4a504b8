package de.velviren.adfckarten.map

/**
 * Shows the subscription options page, anchored at the map view.
 */
internal class OsmdroidMapViewControllerShowSubscriptions(
    private val controller: OsmdroidMapViewController,
) : () -> Unit {
    override fun invoke() {
        // The page factory is a stateless shared object, so nothing is captured per call.
        this.controller.showViewController(
            this.controller.mapView,
            OsmdroidMapViewControllerSubscriptionPage,
        )
    }
}
