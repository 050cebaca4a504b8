/*
 * Robolectric tests that drive the app from its start through the user menu, the markers list,
 * marker details and the map's long-press menu. They check what UserLocationsStore keeps in memory
 * and on disk under the user-locations directory: an index info.json, plus a folder per marker
 * with its own info.json and image.jpg. The getters at the top resolve the application, map
 * controller, top view controller and shared store on every access, so they refer to the instances
 * of the current test's app start. Steps that start background work are followed by Ui.waitUntil
 * or Ui.settle before anything is asserted, and finishBackgroundWork drains what is left after
 * each test. Tests that need to check what was persisted build a fresh UserLocationsStore, which
 * reads the state back from disk.
 */
package de.velviren.adfckarten

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.map.UserLocationMarker
import de.velviren.adfckarten.markers.MarkerDetailViewController
import de.velviren.adfckarten.markers.MarkersViewController
import de.velviren.adfckarten.markers.UserLocation
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore
import de.velviren.adfckarten.misc.AspectRatioImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The markers jobs of the markers and route planning issue, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkersTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun s(id: Int) = app.getString(id)
    private val map get() = HomeActivity.shared.mapViewController
    private val mapView get() = map.mapView
    /**
     * The view controller on top of the navigation stack, which shows which screen is open.
     */
    private val top get() = map.navigationController.topViewController
    /**
     * The shared store the UI works on; a fresh UserLocationsStore() elsewhere reads the saved
     * state from disk.
     */
    private val store get() = UserLocationsStore.shared()
    private val dir get() = Config.shared.userLocationsDirectory

    @Test
    fun markersListAddsAtTheFixShowsDistanceOpensDetailsGoesToAndDeletes() {
        // Fine location is granted so the app can take the simulated fix as the marker's place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, s(R.string.set_markers))
        assertTrue(top is MarkersViewController)
        // No fix yet: no marker, a message instead.
        Ui.tapIcon(activity, R.drawable.add)
        Ui.answer(s(R.string.gps_location_unknown))
        assertTrue(store.items.isEmpty())

        Ui.fix(50.11, 8.675)
        Ui.tapIcon(activity, R.drawable.add)
        Ui.waitUntil { top is MarkerDetailViewController }
        // The new marker is the store's only item and lies at the fix.
        assertEquals(50.11, store.items.single().lat, 0.0)
        back()
        // Marker and fix coincide, so the row's last text, the distance, reads "0 m".
        assertEquals("0 m", Ui.texts(Ui.row(activity, s(R.string.untitled))).last())
        // The distances follow the fix, once a minute.
        Ui.fix(50.12, 8.675)
        // Sixty-one seconds passes the once-a-minute refresh.
        Ui.settle(61)
        // The expected text uses the same formatting; 0.01° of latitude is about 1.1 km.
        val distance = SimpleFormatting.formatDistanceInMeters(GeoLocations.distance(50.12, 8.675, 50.11, 8.675, 0.0, 0.0))
        assertEquals(distance, Ui.texts(Ui.row(activity, s(R.string.untitled))).last())

        Ui.tapRow(activity, s(R.string.untitled))
        Ui.waitUntil { top is MarkerDetailViewController }
        back()
        // The go-to icon is looked up inside the marker's row.
        Ui.tapIcon(activity, R.drawable.goto_, Ui.row(activity, s(R.string.untitled)))
        assertTrue(top !is MarkersViewController)
        // Gives the map time to move to the marker before its centre is checked.
        Ui.settle(3)
        assertEquals(50.11, mapView.mapCenter.latitude, 0.01)
        assertEquals(8.675, mapView.mapCenter.longitude, 0.01)

        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, s(R.string.set_markers))
        // A long press on the row opens the menu with the delete entry.
        Ui.tapRow(activity, s(R.string.untitled), long = true)
        Ui.tap(activity, s(R.string.delete))
        Ui.answer(s(R.string.really_delete_user_location))
        Ui.waitUntil { store.items.isEmpty() }
        assertNull(Ui.find(activity.window.decorView, s(R.string.untitled)))
        // The index file no longer holds the marker's latitude.
        assertFalse(File(dir, "info.json").readText().contains("50.11"))
    }

    @Test
    fun newMarkerFromLongPressAndFromProfileIsStoredAndOpened() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Starts the app and waits until shop data is loaded.
        val activity = start()
        show(50.11, 8.675)
        // Long press at the view's centre, which is the place just shown.
        Ui.longPress(mapView, mapView.width / 2f, mapView.height / 2f)
        // The menu's heading and its button show the same text: the button is the last.
        Ui.all(shadowOf(app).latestPopupWindow.contentView, TextView::class.java).last { it.text == s(R.string.new_marker) }.performClick()
        Ui.waitUntil { top is MarkerDetailViewController }
        back()

        Ui.fix(50.12, 8.69)
        Ui.tapIcon(activity, R.drawable.user)
        // The add button is searched within the parent of the "my markers" label.
        Ui.tapIcon(activity, R.drawable.add_small, Ui.find(activity.window.decorView, s(R.string.my_markers))!!.parent as View)
        Ui.waitUntil { top is MarkerDetailViewController }
        // Rounding to two decimals allows for long-press imprecision; the order is creation order,
        // long-press marker first.
        assertEquals(listOf(50.11, 50.12), store.items.map { Math.round(it.lat * 100) / 100.0 })
        // Both are in the index and have their own folder.
        val index = File(dir, "info.json").readText()
        // Each marker id appears in the index and owns a folder with its own info.json.
        store.items.forEach { assertTrue(index.contains(it.id)); assertTrue(File(dir, it.id + "/info.json").isFile) }
    }

    @Test
    fun markerDetailsEditPhotoImageShareAndDelete() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val pm = shadowOf(app.packageManager)
        // Fake camera and picker activities are registered so the capture and get-content intents
        // resolve to an activity.
        for ((name, filter) in listOf("Camera" to IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), "Picker" to IntentFilter(Intent.ACTION_GET_CONTENT, "image/*"))) {
            val component = ComponentName("com.example.other", name)
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val activity = Ui.startApp()
        Ui.fix(50.11, 8.675)
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tapIcon(activity, R.drawable.add_small, Ui.find(activity.window.decorView, s(R.string.my_markers))!!.parent as View)
        Ui.waitUntil { top is MarkerDetailViewController }
        // The last two text fields are taken as name and description.
        val (name, description) = Ui.all(activity.window.decorView, EditText::class.java).takeLast(2)
        name.setText("Cafe")
        description.setText("Nice view")
        Ui.tap(activity, s(R.string.save))
        // The save button disappears once saving has finished.
        Ui.waitUntil { Ui.find(activity.window.decorView, s(R.string.save)) == null }
        val item = store.items.single()
        assertEquals("Cafe", item.name)
        // The description is not part of the list item, so it is loaded from the marker's own
        // file.
        assertEquals("Nice view", load(item.id).description)

        // The camera writes into the photo file behind the uri it was given.
        Ui.tap(activity, "Take photo")
        val camera = shadowOf(activity).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".provider", Config.shared.takePhotoFile), uri)
        // Stands in for the camera: a 200×100 red JPEG written to the file behind the uri.
        Config.shared.takePhotoFile.outputStream().use { image(Color.RED, 200, 100).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        Ui.waitUntil { shownImage(activity) != null }
        Ui.tap(activity, s(R.string.save))
        Ui.waitUntil { store.items.single().thumbnailImage != null }
        // A 200×100 photo gives a thumbnail 64 px wide.
        assertEquals(64, store.items.single().thumbnailImage!!.width)
        assertTrue(File(dir, item.id + "/image.jpg").isFile)
        // The list's row shows the thumbnail; its details show the image again.
        back()
        Ui.tap(activity, s(R.string.set_markers))
        // The first ImageView in the list row holds the thumbnail.
        assertEquals(64, (Ui.all(Ui.row(activity, "Cafe"), ImageView::class.java).first().drawable as BitmapDrawable).bitmap.width)
        Ui.tapRow(activity, "Cafe")
        Ui.waitUntil { top is MarkerDetailViewController && shownImage(activity) != null }

        // A picked image replaces it after asking.
        Ui.tap(activity, "Select image file")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.type)
        val picked = File(app.cacheDir, "picked.jpg").apply { outputStream().use { image(Color.BLUE, 100, 100).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The marker already has an image, so the picked one replaces it only after confirmation.
        Ui.answer(s(R.string.really_replace_existing_image))
        // JPEG is lossy, so the check looks for a strong blue channel rather than exact
        // Color.BLUE.
        Ui.waitUntil { Color.blue(shownImage(activity)!!.getPixel(50, 50)) > 200 }

        // Share: the image and the text with the place.
        Ui.tapIcon(activity, R.drawable.share)
        Ui.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity is a chooser; the actual share intent is carried in its
        // EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", shared.type)
        // Text is the description, a newline, then latitude and longitude joined by a comma.
        assertEquals("Nice view\n50.11,8.675", shared.getStringExtra(Intent.EXTRA_TEXT))
        val sharedFile = File(app.cacheDir, "markerImage.jpg")
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".provider", sharedFile), shared.getParcelableExtra(Intent.EXTRA_STREAM))
        // Width 100 shows the shared file holds the picked image, not the 200 px camera photo.
        assertEquals(100, sharedFile.readBytes().let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }.width)

        Ui.tap(activity, s(R.string.delete_image))
        Ui.answer(s(R.string.really_delete_image))
        // The image vanishes from the view at once, but the file goes only after save.
        assertNull(shownImage(activity))
        Ui.tap(activity, s(R.string.save))
        Ui.waitUntil { store.items.single().thumbnailImage == null }
        assertFalse(File(dir, item.id + "/image.jpg").exists())

        Ui.tapIcon(activity, R.drawable.trash)
        Ui.answer(s(R.string.really_delete_user_location))
        Ui.waitUntil { store.items.isEmpty() && top !is MarkerDetailViewController }
        // Deleting the marker removes its whole folder.
        assertFalse(File(dir, item.id).exists())
    }

    @Test
    fun draggedMarkerIsSavedAtItsNewPlace() {
        Ui.startApp()
        // A marker is put straight into the store rather than created through the UI.
        store.addItem(UserLocationItem("", 50.11, 8.675, "Cafe", null), UserLocation("", null))
        Ui.waitUntil { mapView.overlays.any { it is UserLocationMarker } }
        Settings.shared().osmLayerVisibleProperty.value = false
        show(50.11, 8.675)
        // The map is drawn once into a throwaway bitmap before the drag.
        mapView.draw(Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)))
        val (cx, cy) = mapView.width / 2f to mapView.height / 2f - 10
        // The press starts 10 px above the centre and drags 100 px right and 50 px down.
        Ui.longPress(mapView, cx, cy, cx + 100 to cy + 50)
        val marker = mapView.overlays.filterIsInstance<UserLocationMarker>().single()
        // The marker has left its old latitude.
        assertNotEquals(50.11, marker.position.latitude, 0.0001)
        // Waits until the index has been written with the new latitude.
        Ui.waitUntil { File(dir, "info.json").readText().contains(marker.position.latitude.toString()) }
        // A fresh store reads the moved longitude back from disk.
        assertEquals(marker.position.longitude, UserLocationsStore().items.single().lon, 0.0)
    }

    @Test
    fun storeKeepsItsIndexAndImagesOverARestart() {
        Ui.startApp()
        val image = image(Color.GREEN, 120, 80)
        store.addItem(UserLocationItem("", 50.1, 8.6, "A", null), UserLocation("first", null))
        Ui.waitUntil { store.items.size == 1 }
        val item = store.items.single()
        var saved = false
        // saveItemDetails completes asynchronously; the flag records its success.
        store.saveItemDetails(item, UserLocation("with image", image)).onSuccess { saved = true }
        Ui.waitUntil { saved }

        // A new store instance stands for a restart; it reads only what is on disk.
        val restarted = UserLocationsStore()
        val again = restarted.items.single()
        assertEquals(listOf(item.id, "A", 50.1, 8.6), listOf(again.id, again.name, again.lat, again.lon))
        // A 120×80 image gives a thumbnail 64 px high.
        assertEquals(64, again.thumbnailImage!!.height)
        var loaded: UserLocation? = null
        restarted.load(item.id).onSuccess { loaded = it }
        Ui.waitUntil { loaded != null }
        assertEquals("with image", loaded!!.description)
        // The full image keeps its original 120 px width.
        assertEquals(120, loaded!!.image!!.width)
    }

    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun start() = Ui.startApp().also { Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null } }

    private fun back() {
        // Goes back as the system back button would, then settles the UI.
        HomeActivity.shared.onBackPressed()
        Ui.settle()
    }

    private fun show(latitude: Double, longitude: Double) {
        // Zoom 15 centred on the place, so the view's middle is that place.
        mapView.controller.setZoom(15.0)
        mapView.controller.setCenter(GeoPoint(latitude, longitude))
        Ui.settle()
    }

    private fun load(id: String): UserLocation {
        var loaded: UserLocation? = null
        // load is asynchronous; the result is captured once it succeeds.
        store.load(id).onSuccess { loaded = it }
        Ui.waitUntil { loaded != null }
        return loaded!!
    }

    private fun image(color: Int, width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun shownImage(activity: Activity) =
        (Ui.all(activity.window.decorView, AspectRatioImageView::class.java).lastOrNull()?.drawable as? BitmapDrawable)?.bitmap
}
