/*
 * Shows a loading page under the shop title until the shop data arrives. On success it replaces
 * itself with the shop page, and on failure it shows an error message instead.
 */
package de.velviren.adfckarten.shop

import de.ralrolix.androidutilkotlin.Result
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R

class ShopLoadingViewController(
    navigationController: NavigationController,
    val delegate: ShopViewController.Delegate,
) : AppPageViewController(navigationController, "shop") {
    init {
        navigationBar.setTitle(context.getString(R.string.shop))
        setLoadingContentView(R.string.loading)
    }

    override fun didAppear() {
        super.didAppear()
        // Loading starts on each appearance, not in init. The delegate is passed unchanged to the
        // new shop page.
        App.shared.shopDataLoader.get(false).observe { result ->
            when (result) {
                is Result.Success -> navigationController.replaceViewController(
                    this,
                    ShopViewController(navigationController, result.value, delegate),
                )
                is Result.Failure -> setMessageContentView(R.string.error_while_loading_shop)
            }
        }
    }
}
