/*
 * Builds a web content page showing the terms of use, for use after a long press; each call
 * creates a new page.
 */
package de.velviren.adfckarten.map

import android.app.Activity

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.WebContentViewController

/**
 * Creates the terms of use page, used when dealing with a long press.
 */
internal class OsmdroidMapViewControllerLongPressTermsPage(
    private val controller: OsmdroidMapViewController,
    private val context: Activity,
) : (NavigationController) -> PageViewController {
    override fun invoke(nc: NavigationController): PageViewController {
        // The title comes from the activity's string resources, and the page sits on the map
        // controller's navigation controller.
        val tosController = WebContentViewController(this.controller.navigationController,
            context.getString(R.string.terms_of_use), "terms-of-use")
        // Loading from the shared config's terms URL starts before the page is returned.
        tosController.loadContent(Config.shared.termsOfUseURL)
        return tosController
    }
}
