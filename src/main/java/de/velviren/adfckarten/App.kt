package de.velviren.adfckarten

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.ralrolix.androidutilkotlin.LocationObservable
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.analytics.AnalyticsService
import de.velviren.adfckarten.analytics.AppCenterAnalyticsService
import de.velviren.adfckarten.code_track_packages.InstalledCodeTrackPackages
import de.velviren.adfckarten.location_search.LocationSearch
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.TileDiskCache
import de.velviren.adfckarten.markers.UserLocationsStore
import de.velviren.adfckarten.shop.GooglePlayPurchaseService
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ProductsManager
import de.velviren.adfckarten.shop.PurchaseService
import de.velviren.adfckarten.shop.PurchasedMaps
import de.velviren.adfckarten.shop.ShopDataLoader
import de.velviren.adfckarten.tour_suggestions.SelectedLocation
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.UserTracksStore
import java.net.UnknownHostException

class App : Application() {

    companion object {
        lateinit var shared: App
        /**
         * Reading shared before onCreate has assigned it throws
         * UninitializedPropertyAccessException, so callers that may run earlier should check this
         * first.
         */
        fun isInitialized(): Boolean = ::shared.isInitialized
    }

    lateinit var config: Config

    // Normally, we always expect this to be null.
    // Only if the config could not be properly loaded, it is set and the user is shown a dialog.
    var initializationError: Exception? = null

    /**
     * If the storage check in onCreate fails, this and every lateinit below stay unset and reading
     * them throws, so check initializationError before using them.
     */
    lateinit var locationObservable: LocationObservable

    lateinit var analyticsService: AnalyticsService

    lateinit var selectedLocation: SelectedLocation

    val selectedMapProperty = Property<MapDescription?>(null)

    // Shop:
    lateinit var shopDataLoader: ShopDataLoader
    lateinit var productsManager: ProductsManager

    // TODO rename to PurchaseStore
    lateinit var purchasedMaps: PurchasedMaps
    lateinit var locationSearch: LocationSearch
    lateinit var purchaseService: PurchaseService

    override fun onCreate() {
        // Assigned before anything else so App.shared already works for the rest of onCreate and
        // for code it triggers.
        shared = this

        // register analytics
        AppCenter.start(
            this, Config.appCenterSecret,
                        Analytics::class.java, Crashes::class.java)

        // Default app style:
        AppStyle.config = AppStyle.lightToolbarConfig(resources.getColor(R.color.tintColor))

        // It is essential, that the config is initialized first and is ready to use in any further
        // step.
        try {
            config = Config(this)

            // Must be registered before Settings.shared() is read for the map folder.
            ServiceRegistry.register(Settings::class, Settings(this))

            // Ensure that the folder for storing maps exists, otherwise, throw an exception.
            // The folder is always created beforehand.
            val externalFilesDir = Settings.shared().mapExternalFilesDir
            // mkdirs() also returns false when the folder already exists, so existence is checked
            // afterwards instead of its result.
            externalFilesDir.mkdirs()
            if (!externalFilesDir.exists()) {
                throw Config.ExternalStorageNotAvailableException(
                    getString(R.string.external_storage_not_available))
            }

            // Services:
            // TODO better use static objects and lazy loading
            locationObservable = LocationObservable(this)
            shopDataLoader = ShopDataLoader()
            productsManager = ProductsManager(this)
            purchasedMaps = PurchasedMaps(this)
            ServiceRegistry.register(InstalledMaps(this))
            locationSearch = LocationSearch(this)
            purchaseService = GooglePlayPurchaseService()
            selectedLocation = SelectedLocation()
            ServiceRegistry.register(UserTracksStore::class, UserTracksStore())
            ServiceRegistry.register(UserLocationsStore::class, UserLocationsStore())
            ServiceRegistry.register(TrackRecorder::class, TrackRecorder(true))

            analyticsService = AppCenterAnalyticsService()

            ServiceRegistry.register(NewMapNotifications::class, NewMapNotifications(this))
            // InstalledMaps.shared() only works because InstalledMaps was registered above; keep
            // that order.
            ServiceRegistry.register(TileDiskCache(
                this, InstalledMaps.shared().tileCacheDir(), config.tileSize))

            // The lambda returns true to report an exception. isInstance also matches subclasses
            // of UnknownHostException.
            ServiceRegistry.register(ErrorReporter(this,
                    "https://logger.example:8443/logger?clientId=adfc-karten&email=developer%40mail.example",
                    { ex ->
                        val ignoredExceptions = listOf(UnknownHostException::class.java)

                        // Only report exception if it does not occur within the `ignoredExceptions` list.
                        // This means: return "false" if `ignoredExceptions` contains this exception.
                        ignoredExceptions.none { it.isInstance(ex) }
                    }))
            ServiceRegistry.register(InstalledCodeTrackPackages(this))

        } catch (ex: Config.ExternalStorageNotAvailableException) {
            // Only the storage error is caught; any other exception from this block leaves
            // onCreate.
            initializationError = ex
        }

        // Runs whether or not initialization succeeded.
        super.onCreate()
    }
}
