/*
 * Each page built on this class reports itself to the shared analytics service as it is
 * constructed, passing its view name and optional value.
 */
package de.velviren.adfckarten

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController

open class AppPageViewController(
    navigationController: NavigationController, viewName: String, viewValue: String? = null
) : PageViewController(navigationController) {
    init {
        App.shared.analyticsService.viewShown(viewName, viewValue)
    }
}
