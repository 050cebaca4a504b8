/*
 * Shows one region's map list as a navigation page titled with the region's name. The same sorting
 * property goes to both the toolbar's sort button and the list component, so both work from one
 * shared value. The component is built in init and disposed when the page disappears.
 */
package de.velviren.adfckarten.shop

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.AppPageViewController

class RegionViewController(
    navigationController: NavigationController,
    shopData: ShopData,
    region: Region,
    sorting: Property<MapListViewComponent.Sorting>,
    mapListViewDelegate: MapListViewComponent.Delegate,
) : AppPageViewController(navigationController, "shop.region", region.name) {
    val mapListViewComponent: MapListViewComponent

    init {
        navigationBar.setTitle(region.name)
        // The button gets the same sorting property as the list, so a sort order chosen here is
        // what the list reads.
        navigationBar.setRightItem(ShopUtil.selectSortingToolbarButton(context, sorting))
        mapListViewComponent = MapListViewComponent(context, shopData, region, sorting, mapListViewDelegate)
        setContentView(mapListViewComponent.view)
    }

    override fun didDisappear() {
        super.didDisappear()
        mapListViewComponent.dispose()
    }

    // Callbacks
    var onPurchase: (MapDescription) -> Unit = {}
    var onDownload: (MapDescription) -> Unit = {}
    var onShowDetails: (MapDescription) -> Unit = {}
    var onShow: (MapDescription) -> Unit = {}
}
