package de.velviren.adfckarten.map

/**
 * Shows the routing notes page, anchored at the top bar's info button.
 */
internal class OsmdroidMapViewControllerRoutingNotesAction(
    private val controller: OsmdroidMapViewController,
) : () -> Unit {
    override fun invoke() {
        // A new page factory is built on every call.
        this.controller.showViewController(this.controller.topBar.infoButton,
            OsmdroidMapViewControllerRoutingNotesPage(this.controller))
    }
}
