/*
 * Hosts the app's single activity: it stores itself in a static slot, builds a navigation stack
 * with the map page as root, and feeds that page location and heading updates. If the application
 * object reports an initialization error, onCreate only shows a dialog that ends the process, and
 * the later lifecycle callbacks check for that state. Location observing starts on resume after a
 * fine-location permission check and stops on pause unless a track is being recorded and not
 * paused. Other code asks for background location and starts or stops the recording service
 * through the public methods, and permission answers come back through onRequestPermissionsResult
 * and a stored completion.
 */
package de.velviren.adfckarten

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.OrientationChangeEvent
import de.ralrolix.androidutilkotlin.Result
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.SinglePageAppActivity
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.code_track_packages.CodeTrackPackageViewController
import de.velviren.adfckarten.code_track_packages.DownloadTrackPackageWithCodeViewController
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.OsmdroidMapViewController
import de.velviren.adfckarten.misc.WebContentViewController
import de.velviren.adfckarten.shop.ShopUtil
import de.velviren.adfckarten.tracks.TrackRecorder
import org.osmdroid.tileprovider.modules.SqlTileWriter
import kotlin.system.exitProcess

class HomeActivity : SinglePageAppActivity() {

    companion object {
        /**
         * Holds the most recently created instance; isInitialized lets callers check it before
         * reading, since reading an unset lateinit throws UninitializedPropertyAccessException.
         */
        lateinit var shared: HomeActivity
        val isInitialized: Boolean
            get() = ::shared.isInitialized
    }

    private lateinit var headingUpdates: HeadingUpdates
    internal lateinit var mapViewController: OsmdroidMapViewController
    private lateinit var navigationController: NavigationController
    /**
     * These codes let onRequestPermissionsResult tell the two permission requests apart; the
     * notification request below uses 0, which matches neither branch.
     */
    private val REQUEST_ACCESS_LOCATION = 2000
    private val REQUEST_ACCESS_BACKGROUND_LOCATION = 2001
    /**
     * Set just before the background permission prompt and invoked with the system's answer; it is
     * not cleared afterwards, so the next request replaces it.
     */
    private var requestBackgroundLocationHandler: ((Boolean) -> Unit)? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupStatusBarColor()

        // Assigned before the error check, so HomeActivity.shared points at this instance even
        // when the error dialog is all that is shown.
        shared = this

        // The error check runs only when the application object is initialized; otherwise setup
        // continues as normal.
        if (App.isInitialized()) {
            App.shared.initializationError?.let {
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(de.ralrolix.androidutilkotlin.R.string.error)
                        .setMessage(it.message)
                        .setPositiveButton("OK") { _, _ ->
                            exitProcess(0)
                        }
                        .show()
                // Returning here leaves navigationController, mapViewController and headingUpdates
                // uninitialized, which is why onResume, onPause, onBackPressed and onDestroy guard
                // against this state.
                return
            }
        }

        navigationController = NavigationController(this)
        setContentView(navigationController.view)

        mapViewController = OsmdroidMapViewController(this, navigationController)
        navigationController.rootViewController = mapViewController

        // The current location is applied at once, and the binding then pushes every later change
        // to the map page.
        App.shared.locationObservable.let {loc ->
            mapViewController.setCurrentLocation(loc.location)
            loc.bind(0L) {
                mapViewController.setCurrentLocation(loc.location)
            }
        }

        // A null heading reaches the map page as 0.0.
        headingUpdates = HeadingUpdates(this, this.windowManager, 1000).apply {
            addListener {
                mapViewController.setCurrentHeading(it?.heading ?: 0.0)
            }
            startUpdating()
        }

        // Every callback of this component goes through mapViewController, so the component must
        // be built after the map page exists.
        val noMapsInstalledViewComponent = NoMapsInstalledViewComponent(this).apply {
            showShop = {
                mapViewController.actions.showShop(mapViewController.mapView)
            }
            showInfo = {
                mapViewController.topBar.showInfoScreen()
            }
            showMapDetails = { shopData, mapDescription ->
                mapViewController.actions.showMapDetails(shopData, mapDescription, mapViewController.mapView)
            }
            restorePurchases = { parent ->
                mapViewController.showViewController(parent) { nc ->
                    val title = context.getString(R.string.restore_purchases)
                    WebContentViewController(nc, title, "restore-purchases-notes").apply {
                        loadContent(Config.shared.restorePurchasesNotesURL)
                    }
                }
            }
            // After a package is downloaded with a code, the code entry screen is popped and a
            // page for that package is pushed; its delegate writes the chosen track into the map
            // page's active track property and switches back to the map.
            enterTrackPackageCode = { parent ->
                mapViewController.showViewController(parent) { nc ->
                    DownloadTrackPackageWithCodeViewController(nc) { trackPackage ->
                        nc.popViewControllerAnimated()
                        mapViewController.showViewController(parent) {nc2 ->
                            val d = object: CodeTrackPackageViewController.Delegate {
                                override fun showTrack(activeTrackInfo: ActiveTrackInfo) {
                                    activeTrackProperty().value = activeTrackInfo
                                    mapViewController.showMap()
                                }

                                override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
                                    return mapViewController.activeTrackInfoProperty
                                }
                            }
                            CodeTrackPackageViewController(nc2, trackPackage, d)
                        }
                    }
                }

            }
        }
        (mapViewController.view as? ViewGroup)?.let {
            // The component is added over the map only when the map page's view is a ViewGroup;
            // otherwise it is never shown.
            it.addView(noMapsInstalledViewComponent.view, LayoutParamConstants.fillFill)
        }

        // The cleanup runs whenever the returned future completes, so it also runs right away when
        // no suggestion dialog is shown.
        suggestUseSDCard().observe { _ ->
            ShopUtil.uninstallBaseMap(this, getString(R.string.cleaning_up))

            Future.async {
                // The tile cache purge runs off the main thread.
                SqlTileWriter().purgeCache("OSM")
            }
        }

        // The window's keep-screen-on flag follows the setting, both adding and clearing it.
        Settings.shared().keepScreenOnOptionProperty.bind {
            if (it) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_ACCESS_LOCATION) {
            // Each request asks for a single permission, so only the first result is checked; an
            // empty array means the request was interrupted and nothing happens.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.shared.locationObservable.startObserving()
                }
            }
        }
        else if (requestCode == REQUEST_ACCESS_BACKGROUND_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBackgroundLocationHandler?.invoke(true)
            } else {
                requestBackgroundLocationHandler?.invoke(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        App.shared.initializationError?.let {
            return
        }

        when {
            // The system prompt is shown only when fine location is not granted and no rationale
            // should be shown; every other case goes straight to startObserving, and a grant from
            // the prompt starts observing in onRequestPermissionsResult.
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && shouldRequestLocationPermission() ->
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_ACCESS_LOCATION)

            else -> App.shared.locationObservable.startObserving()
        }

        // Shop data and purchases are queried again on every resume.
        App.shared.shopDataLoader.get(false)
        App.shared.productsManager.queryPurchases()
    }

    private fun shouldRequestLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Example: after the user has denied the prompt once, the rationale check returns
            // true, so this returns false and onResume does not prompt again.
            return ! shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Before Android 6 there are no runtime permissions, so requesting is always allowed.
        return true
    }

    override fun onPause() {
        super.onPause()

        App.shared.initializationError?.let {
            return
        }

        TrackRecorder.shared().let {
            if (!it.isRecording || it.isPaused) { // continue location updates in background when user is recording a track
                App.shared.locationObservable.stopObserving()
            }
        }
    }

    private fun showMoveMapDataScreen(onDisappear: () -> Unit) {
        // The handler passed in is attached to the move screen; suggestUseSDCard uses it to
        // complete its future when the screen goes away.
        mapViewController.showViewController(mapViewController.view) { parent ->
            MoveMapExternalFilesDirViewController(parent).apply { this.onDisappear = onDisappear }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In the error state there is no navigation stack, so the default back behaviour applies.
        if (::navigationController.isInitialized) {
            if (navigationController.canPopViewController) {
                navigationController.popViewControllerAnimated()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map page's observer of the installed maps would keep this activity alive.
        if (::mapViewController.isInitialized) {
            GlobalMapChangedObservable.shared.deleteObserver(mapViewController.mapChangedObserver)
        }
        // Unregisters the sensor listeners that onCreate started.
        if (::headingUpdates.isInitialized) headingUpdates.dispose()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Subscribers are told about the orientation change after the framework has applied the
        // new configuration.
        OrientationChangeEvent.publish()
    }

    private fun suggestUseSDCard(): Future<Unit> {
        // Once any map is installed, the SD card suggestion is switched off in the stored
        // settings.
        if (InstalledMaps.shared().maps.isNotEmpty()) {
            Settings.shared().showSDCardOption = false
        }

        val futureResult = Future<Unit>()

        if (Settings.shared().showSDCardOption) {
            if (MoveMapExternalFilesDirViewController.isAvailable(this)) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.move_map_data_info_short)
                        .setPositiveButton(R.string.choose_now) { _, _ ->
                            showMoveMapDataScreen { futureResult.result = Result.Success(Unit) }
                        }
                        .setNegativeButton(R.string.later) { _, _ -> futureResult.result = Result.Success(Unit) }
                        .show()
                // The flag is cleared as soon as the dialog appears, so the suggestion is offered
                // at most once.
                Settings.shared().showSDCardOption = false
                return futureResult
            }
        }

        // Without a dialog the future is completed before it is returned.
        futureResult.result = Result.Success(Unit)
        return futureResult
    }

    fun requestBackgroundLocationPermission(completion: (Boolean) -> Unit) {
        // Before Android 10, background access comes with the foreground location permission, so
        // the completion is told true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestBackgroundLocationPermission2(completion)
        }
        else {
            completion(true)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun requestBackgroundLocationPermission2(completion: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            completion(true)
        }
        else {
            val msg = getString(R.string.background_location_necessary_message)
            // The user confirms an explanation before the system prompt; rejecting it reports
            // false without asking the system.
            confirm(msg, confirmedAction = {
                requestBackgroundLocationHandler = completion
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_ACCESS_BACKGROUND_LOCATION)
            }, rejectedAction = {
                completion(false)
            })
        }
    }

    fun startTrackRecordingForegroundService() {
        // On Android 13 and later the notification permission is requested with code 0, which
        // onRequestPermissionsResult ignores, and the service is started without waiting for the
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // request permission for notification
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        val intent = Intent(this, TrackRecordingForegroundService::class.java)
        // The start and stop intents differ only in this action string.
        intent.action = "start"
        startService(intent)
    }

    fun stopTrackRecordingForegroundService() {
        // Sent on every version, as the start intent is.
        val intent = Intent(this, TrackRecordingForegroundService::class.java)
        intent.action = "stop"
        // startService can throw IllegalStateException when the app may not start services at that
        // moment; the error is reported instead of crashing the activity.
        try {
            startService(intent)
        }
        catch (ex: IllegalStateException) {
            ErrorReporter.shared().handleError(ex)
        }
    }
}
