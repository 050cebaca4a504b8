/*
 * Tracks how many entries in the shop data's latestVersionMapDescriptions report isUpdate(),
 * publishing that number through count. It loads shop data once on first access, then recounts
 * whenever installed maps change, ignoring every other publisher event.
 */
package de.velviren.adfckarten.shop

import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App
import de.velviren.adfckarten.map.Map

object NewMaps {

    /**
     * Starts at 0 until the first shop data load is counted.
     */
    val count = Property(0)

    init {
        // Object initialization runs on first access, so counting and the subscription begin then.
        update()
        ChangePublisher.shared.addSubscriber(object : ChangePublisher.Subscriber {
            override fun onProductDetailsChanged() {}

            override fun onPurchasesChanged() {}

            override fun onProgressChanged(map: Map, progress: ChangePublisher.Progress2?) {}

            override fun onInstalledMapsChanged() {
                update()
            }

            override fun onInstalledCodeTrackPackagesChanged() {}

        })
    }

    private fun update() {
        App.shared.shopDataLoader.get(false).onSuccess { shopData ->
            update(shopData)
        }
    }

    internal fun update(shopData: ShopData) {
        // For example, three descriptions with two reporting isUpdate() set count to 2.
        val changeCount = shopData.latestVersionMapDescriptions.count { it.isUpdate() }
        count.value = changeCount
    }

}
