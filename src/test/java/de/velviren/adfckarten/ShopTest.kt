/*
 * Drives the shop screens from the map under Robolectric. The helpers start the app, open the shop
 * and its region list, place installed maps, confirm dialogs and press views by their text. `top`
 * reads the navigation controller's current top page on every use, so asserts follow each
 * navigation. Tests check on-screen text, StubServer's request log, started intents, the
 * installedMaps pref and files under the maps folder. Reflection is used to redirect the shop's
 * base URL, find the offline copy, count ChangePublisher subscribers and call the billing
 * listener. tearDown zeroes NewMaps.count.
 */
package de.velviren.adfckarten

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.androidutilkotlin.view.BorderedTextButton
import de.ralrolix.androidutilkotlin.view.ViewWithBadge
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.misc.AspectRatioImageView
import de.velviren.adfckarten.misc.WebContentViewController
import de.velviren.adfckarten.shop.ChangePublisher
import de.velviren.adfckarten.shop.MapDetailViewController
import de.velviren.adfckarten.shop.MapListViewComponent
import de.velviren.adfckarten.shop.NewMaps
import de.velviren.adfckarten.shop.ProductsManager
import de.velviren.adfckarten.shop.RegionViewController
import de.velviren.adfckarten.shop.ShopDataLoader
import de.velviren.adfckarten.shop.ShopLoadingViewController
import de.velviren.adfckarten.shop.ShopRegionsViewController
import de.velviren.adfckarten.shop.ShopViewController
import de.velviren.adfckarten.shop.SubscriptionOptionsViewController
import de.velviren.adfckarten.tracks.RegionTracksViewController
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import java.io.File

/**
 * The shop's jobs from the map screen, against the replacement server (sample data in the header
 * of stubs/server/stubserver/StubServer.java) and the billing stand-in, which answers unpaid. The
 * screen is tall enough for the lists to show all their rows.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "w360dp-h1200dp")
class ShopTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Read anew on each use, so it gives the page on top at that moment.
     */
    private val top get() = HomeActivity.shared.mapViewController.navigationController.topViewController
    private fun s(id: Int) = app.getString(id)

    @After
    fun tearDown() {
        Ui.finishBackgroundWork()
        BillingStandIn.reset()
        // NewMaps lives as long as the JVM; each test's app starts counting from none.
        NewMaps.count.value = 0
    }

    @Test
    fun shopButtonOpensShopLoadedFromServer() {
        val activity = start()
        // Opening the shop fetches its data; then all seven shop files must have been requested.
        Ui.tapIcon(activity, R.drawable.shop)
        Ui.waitUntil { top is ShopViewController }
        assertTrue(s(R.string.shop_description) in Ui.texts(activity))
        val files = listOf("regions.json", "serien.json", "maps-3.0.json", "overview-imagemap.json",
            "overview-imagemap.png", "regions.kml", "kml-colors.v2.json")
        // containsAll ignores order and any extra requests.
        assertTrue(StubServer.requests().containsAll(files.map { "GET http://content-host.example/$it" }))
    }

    @Test
    fun shopWithoutServerAndOfflineCopyShowsError() {
        val activity = start()
        // With the server path and the offline copy both gone, a fresh loader has nothing to read.
        shopFilesGone()
        offlineCopy().deleteRecursively()
        app.shopDataLoader = ShopDataLoader()
        Ui.tapIcon(activity, R.drawable.shop)
        Ui.waitUntil { s(R.string.error_while_loading_shop) in Ui.texts(activity) }
        // The error shows on the loading page, and no shop page replaces it.
        assertTrue(top is ShopLoadingViewController)
    }

    @Test
    fun shopPageShowsOffersWithoutPricesAndLeadsToRegions() {
        val activity = openShop()
        val texts = Ui.texts(activity)
        listOf(R.string.shop_description, R.string.shop_flatrate_available, R.string.shop_flatrate_details,
            R.string.single_regions, R.string.single_regions_description, R.string.to_single_regions)
            .forEach { assertTrue(s(it), s(it) in texts) }
        // Billing answers unpaid, so no price is known.
        assertTrue("--, -- € / ${s(R.string.year)}" in texts)
        // The price range of single maps, unknown at both ends.
        assertTrue("--,--€ - --,--€" in texts)
        // With no map installed there is no notice about updates.
        assertFalse(s(R.string.region_updates_are_available) in texts)
        Ui.tap(activity, s(R.string.to_single_regions))
        assertTrue(top is ShopRegionsViewController)
    }

    @Test
    fun regionsPageSortsByDistanceOrNameAndSearches() {
        // At Frankfurt's centre; the list starts sorted by distance.
        app.locationObservable.onLocationChanged(Location("gps").apply {
            latitude = 50.11; longitude = 8.675; time = System.currentTimeMillis(); accuracy = 5f
        })
        val activity = openRegions()
        // Frankfurt Mitte, at the fix, comes before Bad Homburg, and Offenbach is listed under the
        // further regions.
        assertEquals(listOf(s(R.string.my_regions), "Frankfurt Mitte", "Bad Homburg", s(R.string.further_available_regions), "Offenbach"),
            mapListTexts(activity))
        // The row's subtitle joins the edition with the distance from the fix.
        assertTrue("Edition 2025, ${app.getString(R.string.away_, "14 km")}" in Ui.texts(Ui.row(activity, "Bad Homburg")))

        (top as PageViewController).navigationBar.rightItems.single().performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The item is picked by the enum's ordinal, so the dialog's items must follow Sorting's
        // order.
        shadowOf(dialog).clickOnItem(MapListViewComponent.Sorting.alphabetically.ordinal)
        // The choice is applied on OK and saved in Settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.settle()
        assertEquals(MapListViewComponent.Sorting.alphabetically, Settings.shared().mapListSorting)
        assertEquals(listOf(s(R.string.my_regions), "Bad Homburg", "Frankfurt Mitte"), mapListTexts(activity).take(3))

        // The search field is the only EditText shown on the page.
        val search = views((top as PageViewController).view).filterIsInstance<EditText>().single()
        search.setText("offenb")
        Ui.settle()
        // "offenb" leaves only Offenbach, and sections left empty lose their headers.
        assertEquals(listOf(s(R.string.further_available_regions), "Offenbach"), mapListTexts(activity))
    }

    @Test
    fun listReadsWholeNumberCentresAndSortsMapsWithoutCentreLast() {
        app.locationObservable.onLocationChanged(Location("gps").apply {
            latitude = 50.2275; longitude = 8.6125; time = System.currentTimeMillis(); accuracy = 5f
        })
        // The fix is set before start, so the list is ordered by distance.
        val activity = start()
        // The offline copy gives Frankfurt Mitte's centre in whole numbers and a free map without one before Bad Homburg.
        val maps = File(offlineCopy(), "maps-3.0.json")
        // Frankfurt Mitte's centre becomes the whole numbers [50, 9], which the list must still
        // read. Oberursel (104), a free map with no centre, is put before 103.
        maps.writeText(maps.readText().replace("[50.11, 8.675]", "[50, 9]").replaceFirst("""{"id": "103"""",
            """{"id": "104", "name": "Oberursel", "regions": ["1"], "free-download": true, "playstoreid": "p104", "file": "o.zip"},{"id": "103""""))
        // With the server files gone, the new loader falls back to the edited offline copy.
        shopFilesGone()
        app.shopDataLoader = ShopDataLoader()
        Ui.tapIcon(activity, R.drawable.shop)
        Ui.waitUntil { top is ShopViewController }
        Ui.tap(activity, s(R.string.to_single_regions))
        val names = setOf("Bad Homburg", "Frankfurt Mitte", "Oberursel")
        // Bad Homburg sorts before Frankfurt Mitte by distance, and Oberursel, which has no
        // centre, goes last.
        assertEquals(names.toList(), Ui.texts((top as PageViewController).view).filter { it in names })
    }

    @Test
    fun provincesListRegionsAndARegionsMaps() {
        val activity = openRegions()
        // The provinces view lists the provinces, and a province row opens its maps.
        Ui.tap(activity, s(R.string.provinces))
        assertTrue(Ui.texts(activity).containsAll(listOf("Hessen", "Rhein-Main")))
        Ui.tapRow(activity, "Hessen")
        assertTrue(top is RegionViewController)
        assertEquals(listOf(s(R.string.my_regions), "Bad Homburg", "Frankfurt Mitte"), mapListTexts(activity))
    }

    @Test
    fun mapDetailsShowTextsPreviewAndStartEmailAndPrintMap() {
        val activity = openRegions()
        // Reflection reads ChangePublisher's private subscriber list. Its size before the page
        // opens is the baseline.
        val subscribers = ChangePublisher::class.java.getDeclaredField("subscribers").run { isAccessible = true; get(ChangePublisher.shared) as List<*> }
        val listening = subscribers.size
        Ui.tapRow(activity, "Frankfurt Mitte")
        assertTrue(top is MapDetailViewController)
        val texts = Ui.texts(activity)
        // The subtitle joins the edition with the package size, 3 KB.
        listOf("City maps 1:20000", "City centre and Main banks", "Edition 2024, 3 KB", "Free sample map")
            .forEach { assertTrue(it, it in texts) }
        // The preview image comes in later; the wait lasts until an AspectRatioImageView is shown.
        Ui.waitUntil { views(activity.window.decorView).any { it is AspectRatioImageView } }

        Ui.tap(activity, "Feedback")
        // Robolectric records the started intent instead of launching it.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        // The mail subject is the map name and the body is a fixed text, both percent-encoded.
        assertEquals(Uri.parse("mailto:contact@mapshop.example?subject=Frankfurt%20Mitte&body=My%20feedback%3A"), mail.data)
        Ui.tap(activity, s(R.string.purchase_printed_map))
        assertEquals(Uri.parse("http://content-host.example/print/ffm-mitte.html"), shadowOf(activity).nextStartedActivity.data)
        // The closed page stops listening for shop changes.
        activity.onBackPressed()
        Ui.settle()
        assertEquals(listening, subscribers.size)
    }

    @Test
    fun installedMapDetailsOpenTracksAndDeleteData() {
        // Map 101 is placed at version 1.0 with the ffm-mitte package.
        placeInstalled("101", 1.0f, "ffm-mitte")
        val activity = openRegions()
        Ui.tapRow(activity, "Frankfurt Mitte")
        // The tracks icon is searched only within the detail page's view.
        Ui.tapIcon(activity, R.drawable.tracks, (top as PageViewController).view)
        assertTrue(top is RegionTracksViewController)
        activity.onBackPressed()
        Ui.settle()

        Ui.tapIcon(activity, R.drawable.trash, (top as PageViewController).view)
        // Given an expected message, confirm fails if the dialog shows another text.
        confirm(s(R.string.message_confirm_delete_data))
        Ui.waitUntil { InstalledMaps.shared().maps.isEmpty() }
        assertFalse(File(InstalledMaps.shared().mapsDir(), "101").exists())
        // The pref is left as an empty JSON array.
        assertEquals("[]", installedMapsPref())
    }

    @Test
    fun freeMapDownloadShowsProgressCancelsAndInstalls() {
        val activity = openRegions()
        // While the test holds the storage lock, the queued install waits, so it can be cancelled.
        synchronized(MapFileStorageAccess) {
            // The download icon is searched within the Frankfurt Mitte row.
            Ui.tapIcon(activity, R.drawable.download, Ui.row(activity, "Frankfurt Mitte"))
            val message = confirm()
            // The size comes from the map description. The free space varies, so only the prefix
            // is checked.
            assertTrue(message, message.startsWith("Download 3 KB? Free space on this device: "))
            assertTrue(s(R.string.waiting) in Ui.texts(Ui.row(activity, "Frankfurt Mitte")))
            Ui.tapRow(activity, "Frankfurt Mitte")
            // The detail page also shows the queued install as waiting.
            assertTrue(s(R.string.waiting) in Ui.texts(activity))
            Ui.tapIcon(activity, R.drawable.cancel, (top as PageViewController).view)
        }
        // Once cancelled, no progress is left for 101 at version 1.0.
        Ui.waitUntil { ChangePublisher.shared.currentProgress("101", 1.0f) == null }
        assertTrue(InstalledMaps.shared().maps.isEmpty())

        // The lock is released now, so this download runs at once.
        Ui.tapIcon(activity, R.drawable.download, (top as PageViewController).view)
        confirm()
        Ui.waitUntil { InstalledMaps.shared().isInstalled("101", 1.0f) }
        assertEquals(listOf(Map("101", 1.0f)), mapsOf(installedMapsPref()))
        // The tile at the map's centre (zoom 13) comes from the installed package.
        assertTrue(InstalledMaps.shared().tilePackages.single().tileDrawable(13, 4293, 2773) != null)
        // goto_ returns to the map, which no longer shows the no-map page.
        Ui.tapIcon(activity, R.drawable.goto_, (top as PageViewController).view)
        assertFalse(s(R.string.no_map_installed_view_title) in Ui.texts(activity))
        // The map controller is now the top page.
        assertTrue(top === HomeActivity.shared.mapViewController)
    }

    @Test
    fun installedMapUpdatesFromItsRow() {
        placeInstalled("103", 1.0f, "homburg-1")
        val activity = openRegions()
        // A map installed in a lower version than the server offers puts the updates section
        // first.
        assertEquals(s(R.string.available_region_updates), mapListTexts(activity).first())
        press(activity.window.decorView, s(R.string.update))
        Ui.waitUntil { InstalledMaps.shared().isInstalled("103", 2.0f) }
        assertUpdatedTo2()
    }

    @Test
    fun updateAllUpdatesEveryMapWithAHigherVersion() {
        placeInstalled("103", 1.0f, "homburg-1")
        val activity = openRegions()
        press(activity.window.decorView, s(R.string.update_all))
        Ui.waitUntil { InstalledMaps.shared().isInstalled("103", 2.0f) }
        assertUpdatedTo2()
        // With nothing left to update, the button is gone.
        assertFalse(s(R.string.update_all) in Ui.texts(activity))
    }

    @Test
    fun subscriptionOptionsWithoutPricesAndTermsOfUse() {
        val activity = openShop()
        Ui.tap(activity, s(R.string.shop_flatrate_details))
        assertTrue(top is SubscriptionOptionsViewController)
        // All shown BorderedTextButtons, in view-tree order.
        val buttons = views((top as PageViewController).view).filterIsInstance<BorderedTextButton>()
        assertEquals(listOf("--, -- € / ${s(R.string.year)}", "--, -- € / ${s(R.string.week)}"), buttons.map { it.getText().toString() })
        // Without prices from billing, neither button can be pressed.
        assertTrue(buttons.none { it.isEnabled })
        Ui.tap(activity, s(R.string.subscription_terms_of_use))
        val terms = top as WebContentViewController
        // Robolectric's WebView shadow records the last URL loaded.
        assertEquals(Config.shared.termsOfUseURL, shadowOf(terms.webView).lastLoadedUrl)
    }

    @Test
    fun purchaseAttemptsEndUnpaid() {
        // Prices are registered with BillingStandIn. The amount is given in micros, so 4,99 € is
        // 4_990_000.
        BillingStandIn.registerProduct(ProductDetails("de.example.map.102", BillingClient.ProductType.INAPP, "4,99 €", 4_990_000))
        BillingStandIn.registerProduct(ProductDetails("de.bvabikemedia.subscription.auto.yearly", BillingClient.ProductType.SUBS, "39,99 €", 39_990_000))
        val activity = openShop()
        // With one priced map, the range shows the same price at both ends.
        Ui.waitUntil { "4,99 € - 4,99 €" in Ui.texts(activity) }
        // Pressing the yearly subscription leaves the flatrate inactive.
        press(activity.window.decorView, "39,99 € / ${s(R.string.year)}")
        assertFalse(Settings.shared().isFlatrateActive)
        Ui.tap(activity, s(R.string.to_single_regions))
        press(activity.window.decorView, "4,99 €")
        // Play reports the purchase as pending (state 2): no download is offered yet.
        val ok = BillingResult::class.java.getDeclaredConstructor(Int::class.java).run { isAccessible = true; newInstance(BillingClient.BillingResponseCode.OK) }
        // Gets the billing client held inside ProductsManager, then calls its listener as the
        // store would on a purchase update.
        val billing = ProductsManager::class.java.getDeclaredField("billingClient").run { isAccessible = true; get(app.productsManager) }
        (BillingClient::class.java.getDeclaredField("listener").run { isAccessible = true; get(billing) } as PurchasesUpdatedListener)
            .onPurchasesUpdated(ok, listOf(Purchase(BillingClient.ProductType.INAPP, listOf("de.example.map.102"), System.currentTimeMillis(), 2)))
        Ui.settle()
        // No alert dialog was shown for the pending purchase.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(app.purchasedMaps.mapIds.isEmpty())
        // The map still offers its price, and the page stays the region list.
        assertTrue("4,99 €" in Ui.texts(activity))
        assertTrue(top is ShopRegionsViewController)
    }

    @Test
    fun activeFlatrateOffersManageSubscriptions() {
        BillingStandIn.registerPurchase(Purchase(BillingClient.ProductType.SUBS, listOf("de.bvabikemedia.subscription.auto.yearly"),
            System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED))
        val activity = start()
        // The subscription purchase registered above is read after start.
        Ui.waitUntil { app.purchasedMaps.isFlatrateActive }
        Ui.tapIcon(activity, R.drawable.shop)
        Ui.waitUntil { top is ShopViewController }
        assertTrue(s(R.string.shop_flatrate_active_text) in Ui.texts(activity))
        Ui.tap(activity, s(R.string.shop_manage_subscription))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), intent.data)
    }

    @Test
    fun payWallLetsRoutesStartOnlyInFreeOrBoughtAreas() {
        val activity = start()
        // Leaves the no-map page for the online map, so long presses reach the map.
        Ui.tap(activity, s(R.string.no_map_installed_view_to_online_map))

        // Frankfurt Mitte is free: the start point is set.
        longPress(50.11, 8.675)
        press(popup(), s(R.string.route_from_here))
        assertTrue(s(R.string.start_point_set) in Ui.texts(activity))

        // Offenbach is paid: the flatrate and the map are offered instead.
        longPress(50.1025, 8.765)
        press(popup(), s(R.string.route_to_here))
        // The popup explains the limit and offers the flatrate, plus the map for this place by
        // name.
        assertTrue(Ui.texts(popup()).containsAll(listOf(s(R.string.route_planning_in_purchased_regions_only), s(R.string.flatrate))))
        // Pressing the map's name opens its detail page.
        press(popup(), "Offenbach")
        assertTrue(top is MapDetailViewController)
        activity.onBackPressed()
        Ui.settle()

        // Outside every area.
        longPress(49.5, 8.0)
        press(popup(), s(R.string.route_to_here))
        // Outside every region, an alert explains this instead of a popup.
        assertEquals(s(R.string.route_planning_in_regions_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun newMapsShowOnShopButtonAndAsNotification() {
        placeInstalled("103", 1.0f, "homburg-1")
        val activity = openRegions()
        // Robolectric's NotificationManager shadow keeps the posted notifications by id.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Installing another map lets NewMaps count again: 103 has a higher version on the server.
        Ui.tapIcon(activity, R.drawable.download, Ui.row(activity, "Frankfurt Mitte"))
        confirm()
        Ui.waitUntil { NewMaps.count.value == 1 }
        // The shop button's badge shows the count.
        val badge = views(activity.window.decorView).filterIsInstance<ViewWithBadge>().single().badge
        assertEquals("1", badge.text)
        // The shop page beneath shows that updates are available.
        assertTrue(s(R.string.region_updates_are_available) in Ui.texts(activity))
        val notification = notifications.getNotification(1000)
        assertEquals("new-maps", notification.channelId)
        // The notification carries the same count, and its intent opens HomeActivity.
        assertEquals(1, notification.number)
        assertEquals(HomeActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** Starts the app and waits for the shop data it loads on start. */
    private fun start(): Activity = Ui.startApp().also {
        Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null }
    }

    private fun openShop(): Activity = start().also {
        Ui.tapIcon(it, R.drawable.shop)
        Ui.waitUntil { top is ShopViewController }
    }

    /**
     * Opening the region list goes through the shop page, so that page lies beneath it.
     */
    private fun openRegions(): Activity = openShop().also { Ui.tap(it, s(R.string.to_single_regions)) }

    /** A map as the installer leaves it: its package folder and its entry in the installedMaps pref. */
    private fun placeInstalled(id: String, version: Float, packageFolder: String) {
        // The package folder from StubServer's data is copied into the maps folder under the map
        // id.
        File(System.getProperty("stubserver.dir", "stubs"), "data/content-host/maps-3.0/$packageFolder")
            .copyRecursively(File(Settings.shared().mapExternalFilesDir, "maps/$id"))
        // commit writes synchronously, so the InstalledMaps created below reads this single entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("installedMaps", JSONArray().put(Map(id, version).json()).toString()).commit()
        ServiceRegistry.register(InstalledMaps(app))
    }

    private fun installedMapsPref() = PreferenceManager.getDefaultSharedPreferences(app).getString("installedMaps", null)!!

    /**
     * Parses the pref's JSON array into Map values, in order.
     */
    private fun mapsOf(pref: String) = JSONArray(pref).let { a -> (0 until a.length()).map { Map.fromJson(a.getJSONObject(it)) } }

    private fun assertUpdatedTo2() {
        assertEquals(listOf(Map("103", 2.0f)), mapsOf(installedMapsPref()))
        val tiles = File(InstalledMaps.shared().mapsDir(), "103/Tiles")
        val newTiles = File(System.getProperty("stubserver.dir", "stubs"), "data/content-host/maps-3.0/homburg-2/Tiles")
        // Takes the first tile file of the homburg-2 package and compares its bytes with the
        // installed file at the same relative path. A match shows that version 2's tiles were
        // unpacked.
        val tile = newTiles.walk().first { it.isFile }
        assertTrue(tile.readBytes().contentEquals(File(tiles, tile.relativeTo(newTiles).path).readBytes()))
    }

    /** Confirms the latest dialog and returns its message. */
    private fun confirm(expected: String? = null): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        expected?.let { assertEquals(it, message) }
        // Presses OK and settles, so whatever the confirmation starts has begun.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.settle()
        return message
    }

    /** The section headers and map names of the top page's map list, in order. */
    private fun mapListTexts(activity: Activity): List<String> {
        // Keeps the shop's map names and the three section headers and drops all other texts.
        // Repeats are removed, keeping their first order.
        val names = app.shopDataLoader.shopDataIfLoaded()!!.mapDescriptions.map { it.name }.toSet()
        val headers = setOf(R.string.available_region_updates, R.string.my_regions, R.string.further_available_regions).map { s(it) }
        return Ui.texts((top as PageViewController).view).filter { it in names || it in headers }.distinct()
    }

    /**
     * Only shown views count, so a hidden view hides its whole subtree. Children are visited
     * depth-first in child order.
     */
    private fun views(view: View): List<View> = if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun longPress(latitude: Double, longitude: Double) {
        val mapView = HomeActivity.shared.mapViewController.mapView
        val point = GeoPoint(latitude, longitude)
        // Zoom 12 and centring on the point, then the projection gives the point's pixel.
        mapView.controller.setZoom(12.0)
        mapView.controller.setCenter(point)
        val pixel = mapView.projection.toPixels(point, null)
        // A synthetic down event at that pixel goes straight to the events overlay's onLongPress,
        // with no press timing involved.
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x.toFloat(), pixel.y.toFloat(), 0)
        mapView.overlays.filterIsInstance<MapEventsOverlay>().single().onLongPress(event, mapView)
        Ui.settle()
    }

    /** Taps the view showing this text, or the view around it that takes its clicks. */
    private fun press(root: View, text: String) {
        var view = Ui.find(root, text) ?: error("no view shows \"$text\": ${Ui.texts(root)}")
        // Climbs to the nearest ancestor with a click listener, since labels often sit inside the
        // clickable row or button.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        Ui.settle()
    }

    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /** Points the shop's content host at a path where the server has none of the shop's files. */
    private fun shopFilesGone() = Config.Shop::class.java.getDeclaredField("baseUrl").run {
        isAccessible = true
        set(Config.shared.shop, "http://content-host.example/gone")
    }

    /** The folder where ShopDataLoader keeps its offline copy. */
    private fun offlineCopy() = ShopDataLoader::class.java.getDeclaredField("offlineDir").run {
        isAccessible = true
        get(null) as File
    }
}
