/*
 * Keeps the set of purchased map ids, and the subset bought after the flatrate launch, in default
 * shared preferences as JSON arrays. It also derives whether the flatrate or its grace period is
 * active. updatePurchasedMaps folds billing purchases into that state, writes the subscription
 * flag to Settings and publishes a change. When neither flatrate nor grace applies, it cancels or
 * uninstalls maps that are neither purchased nor free. load must run before
 * checkGraceFlatrateActive, since the grace date is computed from the loaded ids.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.preference.PreferenceManager

import com.android.billingclient.api.Purchase

import de.ralrolix.kotlinutil.map
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.map.InstalledMaps

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.days

import org.json.JSONArray

class PurchasedMaps(val context: Context) {

    companion object {
        private const val KeyPurchasedMaps = "purchasedMaps"
        private const val KeyPurchasedMapsAfterFlatrateLaunchDate =
            "purchasedMapsAfterFlatrateLaunchDate"
    }

    /**
     * Exposed read-only through mapIds; only this class adds to or clears it.
     */
    private val _mapIds = mutableListOf<String>()
    val mapIds: List<String> = _mapIds

    /**
     * Ids whose purchase time was after flatrateLaunchDate; graceFlatrateExpiryDate subtracts them
     * so that only earlier purchases count.
     */
    private val mapIdsAfterFlatrateLaunchDate = mutableListOf<String>()
    private val flatrateLaunchDate =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2022-06-28")!!

    /**
     * The flatrate is "grace-active" until [graceFlatrateExpiryDate], which grants grace time
     * for maps purchased before the launch of the flatrate.
     */
    var isGraceFlatrateActive = false
        private set

    init {
        load()
        // Must follow load, because the grace check reads the loaded ids.
        checkGraceFlatrateActive()
    }

    /**
     * Checks if the products have been purchased in the meantime and updates the flatrate state.
     */
    fun updatePurchasedMaps(
        purchases: Set<Purchase>,
        mapDescriptions: List<MapDescription>,
    ) {
        // add new purchased maps
        var didChange = false
        var flatrateActive = false
        // Stays true only while no purchase carries a subscription product id; it decides whether
        // unlicensed maps are removed at the end.
        var backdatedPurchasePresent = true

        purchases.forEach { p ->
            p.products.forEach { productId ->
                val matchingMap = mapDescriptions.find { it.productId == productId }
                // Passes false so that adding several maps causes a single publish and save below,
                // not one per map.
                if (matchingMap != null && addPurchasedMap(matchingMap.id, Date(p.purchaseTime), false)) {
                    didChange = true
                }
            }
        }
        // Recomputed after adding maps so that new pre-launch purchases can extend the grace
        // period before the removal step.
        checkGraceFlatrateActive()

        // update flatrate active
        purchases.forEach { p ->
            p.products.forEach { productId ->
                val matchingSubscription =
                    App.shared.productsManager.subscriptionProductIds.contains(productId)
                if (matchingSubscription && !flatrateActive) {
                    flatrateActive = true
                    backdatedPurchasePresent = false
                }
            }
        }
        // Publishes and saves at most once: a change of the flatrate flag takes precedence,
        // otherwise only newly added maps trigger it.
        if (flatrateActive != Settings.shared().isFlatrateActive) {
            Settings.shared().isFlatrateActive = flatrateActive
            ChangePublisher.shared.publishPurchasesChanged()
            save()
        } else if (didChange) {
            ChangePublisher.shared.publishPurchasesChanged()
            save()
        }

        // remove maps after flatrate expiry unless a subscription is present
        if (backdatedPurchasePresent) {
            removeMapsAfterFlatRateExpiry(mapDescriptions)
        }
    }

    fun removeMapsAfterFlatRateExpiry(mapDescriptions: List<MapDescription>) {
        // Removal runs only when neither the subscription nor grace applies. Downloads still in
        // progress are cancelled first, then installed maps are checked.
        if (!isFlatrateActive && !isGraceFlatrateActive) {
            // flatrate not active -> there must not be installed maps except purchased or free ones
            ShopUtil.cancelInstallationWhere({ id ->
                !isPurchasedOrFree(
                    id,
                    mapDescriptions
                )
            })

            // Ids are collected first and handed to ShopUtil in a single call.
            val mapsToUninstall = mutableSetOf<String>()
            InstalledMaps.shared().maps.forEach { map ->
                if (!isPurchasedOrFree(map.id, mapDescriptions)) {
                    mapsToUninstall.add(map.id)
                }
            }
            ShopUtil.uninstallMaps(mapsToUninstall)
        }
    }

    /**
     * An id that is not purchased and not found in the descriptions counts as not free, so its
     * installed map is removed.
     */
    private fun isPurchasedOrFree(id: String, allMapDescriptions: List<MapDescription>): Boolean {
        return if (mapIds.contains(id))
            true // map purchased => don't uninstall
        else
            allMapDescriptions.any { it.id == id && it.isFree } // free maps
    }

    fun clear() {
        _mapIds.clear()
        ChangePublisher.shared.publishPurchasesChanged()
        save()
    }

    val isFlatrateActive: Boolean get() {
        return Settings.shared().isFlatrateActive
    }

    /**
     * Compares the current time with the expiry date, so the result changes only when this runs
     * again.
     */
    private fun checkGraceFlatrateActive() {
        isGraceFlatrateActive = Date() < graceFlatrateExpiryDate()
    }

    /**
     * Example: 25 pre-launch maps give 25 × 3.0 × 6.1 = 457.5 days after launch. 19 maps fall
     * under the threshold and count as 0, so grace ends at the launch date itself.
     */
    fun graceFlatrateExpiryDate(): Date {
        val mapsBeforeFlatrate = mapIds.toMutableSet()
        mapsBeforeFlatrate.removeAll { mapIdsAfterFlatrateLaunchDate.contains(it) }
        val n = mapsBeforeFlatrate.size
        return if (n >= 20) {
            // customers with at least 20 maps purchased before the flatrate launch get grace time per map
            graceFlatrateExpiryDateWithNumberOfPurchasedMapsBeforeFlatrateLaunchDate(n)
        } else {
            // fewer maps => don't count purchased maps
            graceFlatrateExpiryDateWithNumberOfPurchasedMapsBeforeFlatrateLaunchDate(0)
        }
    }

    private fun graceFlatrateExpiryDateWithNumberOfPurchasedMapsBeforeFlatrateLaunchDate(n: Int): Date {
        // The product is a Double of milliseconds, rounded to the nearest Long.
        return Date(flatrateLaunchDate.time + (n * 3.0 * 6.1.days.inWholeMilliseconds).roundToLong())
    }

    private fun load() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        _mapIds.clear()
        val purchasedMaps: String? = preferences.getString(KeyPurchasedMaps, null)
        // A missing key leaves the list empty. Invalid JSON is only logged and leaves whatever was
        // parsed up to that point.
        if (purchasedMaps != null) {
            try {
                val jsonArray = JSONArray(purchasedMaps)
                jsonArray.map { it as? String }.forEach { _mapIds.add(it) }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        mapIdsAfterFlatrateLaunchDate.clear()
        val purchasedMapsAfterFlatrateLaunchDate: String? = preferences.getString(
            KeyPurchasedMapsAfterFlatrateLaunchDate,
            null
        )
        if (purchasedMapsAfterFlatrateLaunchDate != null) {
            try {
                val jsonArray = JSONArray(purchasedMapsAfterFlatrateLaunchDate)
                jsonArray.map { it as? String }
                    .forEach { mapIdsAfterFlatrateLaunchDate.add(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both lists are written with commit, which is synchronous, so both are stored once save
     * returns.
     */
    private fun save() {
        run {
            val jsonArray = JSONArray()
            _mapIds.forEach { jsonArray.put(it) }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KeyPurchasedMaps, jsonArray.toString(2)).commit()
        }
        val jsonArray = JSONArray()
        mapIdsAfterFlatrateLaunchDate.forEach { jsonArray.put(it) }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KeyPurchasedMapsAfterFlatrateLaunchDate, jsonArray.toString(2)).commit()
    }

    /**
     * @param purchaseDate date of the purchase
     */
    fun addPurchasedMap(
        id: String,
        purchaseDate: Date,
        publishAndSave: Boolean = true,
    ): Boolean {
        // A duplicate id returns false and leaves its stored after-launch classification
        // unchanged.
        return if (!_mapIds.contains(id)) {
            _mapIds.add(id)

            // Only a strictly later purchase time counts as after launch.
            if (purchaseDate > flatrateLaunchDate)
                mapIdsAfterFlatrateLaunchDate.add(id)

            if (publishAndSave) {
                ChangePublisher.shared.publishPurchasesChanged()
                save()
            }

            true
        } else {
            false
        }
    }
}
