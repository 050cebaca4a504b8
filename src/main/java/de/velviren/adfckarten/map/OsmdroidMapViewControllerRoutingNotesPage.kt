/*
 * Builds a web content page showing the terms of use for the routing notes action; each call
 * creates a new page.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.WebContentViewController

/**
 * Creates the terms of use page, shown by {@link OsmdroidMapViewControllerRoutingNotesAction}.
 */
internal class OsmdroidMapViewControllerRoutingNotesPage(
    private val controller: OsmdroidMapViewController,
) : (NavigationController) -> PageViewController {
    override fun invoke(nc: NavigationController): PageViewController {
        // The title is read through the map view's context, and the page sits on the map
        // controller's navigation controller.
        val tosController = WebContentViewController(this.controller.navigationController,
            this.controller.mapView.context.getString(R.string.terms_of_use), "terms-of-use")
        // Loading from the shared config's terms URL starts before the page is returned.
        tosController.loadContent(Config.shared.termsOfUseURL)
        return tosController
    }
}
