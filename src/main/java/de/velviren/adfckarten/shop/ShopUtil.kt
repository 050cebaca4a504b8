/*
 * Extension functions decide from InstalledMaps and the App's purchase state whether a map
 * description is installed, purchased or free, covered by a subscription, or an update. ShopUtil
 * uses those answers to choose which action buttons a row shows, to split shop data into update,
 * owned and purchasable sections, and to start installs. Downloads are queued on one single-thread
 * executor, so installs run one after another, and their progress goes through MapProgressHandler
 * and ChangePublisher. Uninstalling moves map directories into a temporary folder and removes them
 * from InstalledMaps right away. It then deletes the files in the background and posts a global
 * map-change notification on the main thread.
 */
package de.velviren.adfckarten.shop

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.TaskProgress
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.inBackground
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.androidutilkotlin.showBackgroundTaskProgress
import de.ralrolix.androidutilkotlin.view.BorderedTextButton
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.map.TileDiskCache
import de.velviren.adfckarten.misc.AppViews
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Matches only the exact id and version; isInstalledAnyVersion ignores the version.
 */
fun MapDescription.isInstalled(): Boolean = InstalledMaps.shared().isInstalled(id, version)

fun MapDescription.isInstalledAnyVersion(): Boolean = InstalledMaps.shared().isInstalledAnyVersion(id)

fun MapDescription.isPurchased(): Boolean = App.shared.purchasedMaps.mapIds.contains(id)

/**
 * A free map counts the same as a purchased one.
 */
fun MapDescription.isPurchasedOrFree(): Boolean = isPurchased() || isFree


/**
 * A hidden map is never covered, even while a flatrate or grace flatrate is active; otherwise
 * either flatrate state is enough.
 */
fun MapDescription.isIncludedInSubscription(): Boolean {
    if (isHidden){ return false }
    return App.shared.purchasedMaps.isFlatrateActive || App.shared.purchasedMaps.isGraceFlatrateActive
}

/**
 * True only when an installed entry with the same id has a lower version and a directory named by
 * the id still exists under the maps directory. With no older entry it returns false immediately.
 */
fun MapDescription.isUpdate(): Boolean {
    val olderInstalledMap = InstalledMaps.shared().maps
        .firstOrNull { it.id == id && it.version < version }
        ?: return false

    val mapDir = InstalledMaps.shared().mapsDir().appendingPathComponent(id)

    return mapDir.exists()

}

/**
 * A singleton that offers convenience methods to install, uninstall and update maps
 */
object ShopUtil {
    /**
     * A single thread means queued installs run strictly one at a time, in the order download
     * submitted them.
     */
    private val installExecutorService: ExecutorService = Executors.newSingleThreadExecutor()

    // ─── Button Setup ─────────────────────────────────────────────────────────

    fun setupButtons(
        showUpdateIfAvailable: Boolean,
        mapDescription: MapDescription,
        purchaseButton: BorderedTextButton,
        downloadButton: View,
        updateButton: View,
        showButton: View,
        cancelButton: View,
        deleteDataButton: View?,
        progress: ChangePublisher.Progress2?
    ) {
        // Each branch below assigns all six values, and they are applied together at the end so
        // the buttons never show a mixed state.
        var purchaseVisibility: Int
        var downloadVisibility: Int
        var updateVisibility: Int
        var showVisibility: Int
        var cancelVisibility: Int
        var deleteDataVisibility: Int

        // An active progress takes precedence over every other state, and only cancel is shown.
        if (progress != null) {
            purchaseVisibility = View.GONE
            downloadVisibility = View.GONE
            updateVisibility = View.GONE
            showVisibility = View.GONE
            cancelVisibility = View.VISIBLE
            deleteDataVisibility = View.GONE
        } else if (mapDescription.packageFileName == null) {
            purchaseVisibility = View.GONE
            downloadVisibility = View.GONE
            updateVisibility = View.GONE
            showVisibility = View.GONE
            cancelVisibility = View.GONE
            deleteDataVisibility = View.GONE
        } else if ((mapDescription.isInstalledAnyVersion() && !showUpdateIfAvailable) ||
            (mapDescription.isInstalled() && showUpdateIfAvailable)
        ) {
            // Without showUpdateIfAvailable any installed version counts as installed; with it
            // only the exact version does. Example: the shop has version 2 and version 1 is
            // installed. With the flag false this branch shows "show"; with it true the case falls
            // through to the update check.
            purchaseVisibility = View.GONE
            downloadVisibility = View.GONE
            updateVisibility = View.GONE
            showVisibility = View.VISIBLE
            cancelVisibility = View.GONE
            deleteDataVisibility = View.VISIBLE
        } else if (mapDescription.isUpdate() && showUpdateIfAvailable) {
            // Reached only when the flag is set, the exact version is not installed and an older
            // one is on disk.
            purchaseVisibility = View.GONE
            downloadVisibility = View.GONE
            updateVisibility = View.VISIBLE
            showVisibility = View.GONE
            cancelVisibility = View.GONE
            deleteDataVisibility = View.GONE
        } else {
            purchaseVisibility = View.GONE
            downloadVisibility = View.GONE
            updateVisibility = View.GONE
            showVisibility = View.GONE
            cancelVisibility = View.GONE
            deleteDataVisibility = View.GONE

            // Purchase needs a price: if the map must be bought but its price is still null, no
            // button is shown. Download appears only when no purchase is needed and productId is
            // non-null. A map without productId gets no button here.
            val productId = mapDescription.productId
            val showPurchase = !mapDescription.isPurchasedOrFree() &&
                    !mapDescription.isIncludedInSubscription()
            val price = if (showPurchase && productId != null) {
                App.shared.productsManager.price(productId)
            } else {
                null
            }

            if (price != null) {
                purchaseButton.setText(price)
                purchaseVisibility = View.VISIBLE
            } else if (!showPurchase && productId != null) {
                downloadVisibility = View.VISIBLE
            }
        }

        purchaseButton.setVisibility(purchaseVisibility)
        downloadButton.visibility = downloadVisibility
        updateButton.visibility = updateVisibility
        showButton.visibility = showVisibility
        cancelButton.visibility = cancelVisibility
        // The delete button is optional and is left untouched when null.
        deleteDataButton?.visibility = deleteDataVisibility
    }

    // ─── Button Factories ─────────────────────────────────────────────────────

    fun purchaseButton(context: Context, text: String, action: () -> Unit): BorderedTextButton =
        BorderedTextButton(context, text, AppViews.purchaseColor, action)

    fun downloadButton(context: Context, action: () -> Unit): ImageButton =
        AppViews.iconActionButton(context, R.drawable.download, AppViews.downloadColor, action)

    fun updateButton(context: Context, action: () -> Unit): BorderedTextButton =
        BorderedTextButton(context, R.string.update, action = action)

    fun showButton(context: Context, action: () -> Unit): ImageButton =
        AppViews.iconActionButton(context, R.drawable.goto_, AppStyle.config.positiveColor, action)

    fun deleteDataButton(context: Context, action: () -> Unit): ImageButton =
        AppViews.iconActionButton(context, R.drawable.trash, AppStyle.config.contentTintColor, action)

    // ─── Map List Sections ────────────────────────────────────────────────────

    fun mapListSections(
        context: Context,
        shopData: ShopData,
        selectedRegion: Region? = null,
        searchWords: List<String>
    ): List<MapListViewComponent.Section> {
        // Each of the three lists gets the same region and search filters; a null region keeps
        // maps from every region.
        val updates = shopData.updatableMapDescriptions()
            .filter { selectedRegion == null || selectedRegion.id in it.regions }
            .filter { it.textSearchItem.matches(searchWords) }
        val downloads = shopData.purchasedOrFreeMapDescriptions()
            .filter { selectedRegion == null || selectedRegion.id in it.regions }
            .filter { it.textSearchItem.matches(searchWords) }
        val buy = shopData.purchasableMapDescriptions()
            .filter { selectedRegion == null || selectedRegion.id in it.regions }
            .filter { it.textSearchItem.matches(searchWords) }

        // Sections always come in this order: updates, owned, purchasable. Only the update section
        // passes true as the third argument.
        return listOf(
            MapListViewComponent.Section(
                context.getString(R.string.available_region_updates),
                updates.map { MapListViewComponent.Row(it) }, true
            ),
            MapListViewComponent.Section(
                context.getString(R.string.my_regions),
                downloads.map { MapListViewComponent.Row(it) }, false
            ),
            MapListViewComponent.Section(
                context.getString(R.string.further_available_regions),
                buy.map { MapListViewComponent.Row(it) }, false
            )
        )
    }

    // ─── Download ─────────────────────────────────────────────────────────────

    fun confirmDownload(context: Context, mapDescription: MapDescription) {
        // The message shows free space on the volume of the maps directory; an unknown package
        // size appears as "?".
        val freeSpace = InstalledMaps.shared().mapsDir().freeSpace
        val fileSizeInfo = mapDescription.fileSizeInfo ?: "?"
        val message = context.getString(
            R.string.really_download,
            fileSizeInfo,
            SimpleFormatting.formatFileSize(freeSpace)
        )

        // The download starts only after the user confirms.
        context.confirm(message) { download(context, mapDescription) }
    }

    fun download(context: Context, mapDescription: MapDescription) {
        // The tracks archive takes the package name's base. Example: "north.map" becomes
        // "north-tracks.zip".
        val tracksFileName = "${File(mapDescription.packageFileName.toString()).nameWithoutExtension}-tracks.zip"
        val id = mapDescription.id
        val version = mapDescription.version
        val map = Map(id, version)

        // The handler is set to an indeterminate "waiting" state before submission, so the map
        // shows as pending while it queues behind earlier installs.
        val progressHandler = MapProgressHandler(map)
        progressHandler.progressValue = null
        progressHandler.message = context.getString(R.string.waiting)

        // Map packages and track archives come from separate folders under the same shop base URL.
        val mapUrl = URL("${Config.shared.shop.baseUrl}/maps-3.0/${mapDescription.packageFileName}")
        val tracksUrl = URL("${Config.shared.shop.baseUrl}/tracks-3.0/$tracksFileName")

        // A failure is logged, shown to the user through TaskProgress and, only if an
        // ErrorReporter is registered, reported with the map id.
        Future.async(installExecutorService) {
            val mapInstaller = MapInstaller(context, id, version, mapUrl, tracksUrl)
            mapInstaller.execute(progressHandler)
        }.onFailure { error ->
            Log.e(this::class.java.name, "Error when installing map", error)
            TaskProgress.config.handleError(context, error, false)
            val errorReporter = ServiceRegistry.getOptional<ErrorReporter>()
            errorReporter?.handleError(Exception("Error while installing map #$id", error))
        }
    }

    // ─── Uninstall ────────────────────────────────────────────────────────────

    fun uninstallBaseMap(context: Context, message: String) {
        // Returns without doing anything when no map with id "base" is installed.
        if (InstalledMaps.shared().maps.none { it.id == "base" }) return

        // The tile cache is invalidated before the directory is deleted, with both steps inside
        // the storage-access operation. The InstalledMaps entry is removed afterwards on the main
        // thread.
        context.showBackgroundTaskProgress(message) { taskProgress ->
            MapFileStorageAccess.performOperation(context) {
                val baseMapDir = File(InstalledMaps.shared().mapsDir(), "base")
                ServiceRegistry.getOptional<TileDiskCache>()?.invalidateForMapDirectory(baseMapDir)
                baseMapDir.deleteRecursively()
            }
            onMainSync {
                InstalledMaps.shared().removeInstalledMaps(setOf("base"))
            }
        }
    }

    fun uninstallMaps(mapIds: Set<String>) {
        // Renaming into a temporary directory with a random UUID name empties the map's place
        // immediately and avoids name clashes between removals of the same id.
        val directoriesToRemove = mapIds.map { mapId ->
            val mapDir = InstalledMaps.shared().mapsDir().appendingPathComponent(mapId)
            val tempDir = InstalledMaps.shared().tempMapsDir().appendingPathComponent(
                UUID.randomUUID().toString()
            )
            mapDir.renameTo(tempDir)
            tempDir
        }

        // The registry is updated synchronously, before any files are deleted, so callers see the
        // maps as gone at once.
        InstalledMaps.shared().removeInstalledMaps(mapIds)

        // Deletion runs off the main thread; the global change notification is posted only after
        // every directory has been processed.
        inBackground {
            for (directory in directoriesToRemove) {
                ServiceRegistry.getOptional<TileDiskCache>()?.invalidateForMapDirectory(directory)
                directory.deleteRecursively()
            }
            onMainSync {
                GlobalMapChangedObservable.shared.postNotification()
            }
        }
    }

    fun cancelInstallationWhere(predicate: (String) -> Boolean) {
        ChangePublisher.shared.cancelProgressWhere(predicate)
    }

    // ─── Toolbar Buttons ──────────────────────────────────────────────────────

    fun selectSortingToolbarButton(
        context: Context,
        sorting: Property<MapListViewComponent.Sorting>
    ): ImageButton = AppStyle.tintedButton(context, R.drawable.sorting) {
        // Labels are built in enum order, so a dialog index equals the Sorting ordinal, both for
        // the initial selection and for mapping a tap back.
        val sortingOptions = MapListViewComponent.Sorting.values().map { option ->
            when (option) {
                MapListViewComponent.Sorting.alphabetically -> context.getString(R.string.alphabetically)
                MapListViewComponent.Sorting.byDistance -> context.getString(R.string.by_distance)
            }
        }.toTypedArray()

        val selectedIndex = sorting.value.ordinal

        // A tapped choice is applied at once; Done only re-checks it.
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.sorting))
            .setSingleChoiceItems(sortingOptions, selectedIndex) { _, selected ->
                sorting.value = MapListViewComponent.Sorting.values()[selected]
            }
            .setPositiveButton(R.string.done) { _, _ ->
                if (sorting.value == MapListViewComponent.Sorting.byDistance &&
                    App.shared.locationObservable.location == null
                ) {
                    // Distance sorting without a known location is reverted to alphabetical, and
                    // the user is told why.
                    Toast.makeText(context, R.string.distance_not_available, Toast.LENGTH_SHORT).show()
                    sorting.value = MapListViewComponent.Sorting.alphabetically
                }
            }
            .show()
    }

    private fun textActionButton(
        context: Context,
        text: String,
        color: Int,
        action: () -> Unit
    ): Button {
        val button = AppStyle.textButton(context, text, color, action)
        button.isFocusable = false
        return button
    }

    /**
     * Maps that already have a progress entry for that id and version are skipped, so repeated
     * calls do not queue duplicate downloads.
     */
    fun updateAll(context: Context, updatable: List<MapDescription>) {
        for (mapDescription in updatable) {
            val current = ChangePublisher.shared.currentProgress(mapDescription.id, mapDescription.version)
            if (current == null) {
                download(context, mapDescription)
            }
        }
    }

    /**
     * Returns the version of the first installed entry with this id, or null when none is
     * installed.
     */
    fun installedVersion(mapId: String): Float? =
        InstalledMaps.shared().maps.firstOrNull { it.id == mapId }?.version
}
