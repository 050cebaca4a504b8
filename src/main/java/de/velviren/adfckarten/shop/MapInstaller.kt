/*
 * Installs or updates one map: it downloads a main package and an optional tracks package into the
 * download directory, unpacks them into the map's own directory, and records the id and version in
 * InstalledMaps on the main thread. Everything runs inside MapFileStorageAccess.performOperation,
 * with one ProgressHandler carrying message and progress through every stage and its isCanceled
 * flag checked between stages. Downloading comes before the old directory is emptied, so a
 * download failure leaves the installed files untouched.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.util.Log
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.kotlinutil.ProgressHandler
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.download
import de.ralrolix.kotlinutil.lastPathComponent
import de.ralrolix.kotlinutil.unzip
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.map.TileDiskCache
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL

class MapInstaller(
        val context: Context,
        val mapId: String,
        val version: Float,
        val packageURL: URL,
        val tracksPackageURL: URL) {

    companion object Constants {
        val TAG: String = MapInstaller::class.java.name
    }

    internal val mapDir = File(InstalledMaps.shared().mapsDir(), mapId)

    private val downloadDir = Config.shared.downloadDir
    /**
     * Local names come from the last URL path component, so a URL ending in /maps/north.zip is
     * stored as north.zip in the download directory.
     */
    private val mapPackageFile = File(downloadDir, packageURL.lastPathComponent())
    private val mapTracksPackageFile = File(downloadDir, tracksPackageURL.lastPathComponent())
    private val tileCache = ServiceRegistry.getOptional<TileDiskCache>()

    fun execute(progressHandler: ProgressHandler) {
        MapFileStorageAccess.performOperation(context) {
            try {
                if (progressHandler.isCanceled) {
                    return@performOperation
                }
                progressHandler.message = context.getString(R.string.downloading)
                download(progressHandler)
                // Cancelling here leaves the installed map as it was; a package already downloaded
                // stays in the download directory, and the next run reuses it because download
                // skips existing files.
                if (progressHandler.isCanceled) {
                    return@performOperation
                }
                progressHandler.message = context.getString(R.string.cleaning_up)
                progressHandler.progressValue = null
                // Cached tiles for this directory are dropped before its files are deleted, and
                // again after unpacking, so no tile read from the old files outlives them; with no
                // TileDiskCache registered both steps are skipped.
                tileCache?.invalidateForMapDirectory(mapDir)
                if (mapDir.exists()) {
                    mapDir.deleteRecursively()
                    // Recreated at once because unpack creates its temporary extraction directory
                    // inside it.
                    mapDir.mkdirs()
                }
                progressHandler.message = context.getString(R.string.unpacking)
                progressHandler.progressValue = null
                unpack(progressHandler)
                progressHandler.message = context.getString(R.string.cleaning_up)
                progressHandler.progressValue = null
                tileCache?.invalidateForMapDirectory(mapDir)
                if (progressHandler.isCanceled) {
                    // The old version's files are gone, so the map no longer counts as installed.
                    onMainSync { InstalledMaps.shared().removeInstalledMaps(setOf(mapId)) }
                    return@performOperation
                }
                // Any existing entry for this id is removed before the new one is added, so
                // InstalledMaps keeps one entry per map, carrying the new version.
                onMainSync {
                    val maps = InstalledMaps.shared().maps
                    val mapIsInstalled = maps.any { it.id == mapId }
                    if (mapIsInstalled) {
                        InstalledMaps.shared().removeInstalledMaps(setOf(mapId))
                    }
                    InstalledMaps.shared().addInstalledMap(mapId, version)
                }
            } finally {
                // Runs on success, cancellation and exceptions alike; exceptions still propagate
                // to the caller.
                progressHandler.message = null
                progressHandler.progressValue = null
            }
        }
    }

    internal fun download(progressHandler: ProgressHandler) {
        mapDir.mkdirs()
        try {
            download(mapPackageFile, packageURL, progressHandler)
        } catch (e: IOException) {
            Log.e(TAG, "Error while loading", e)
            ServiceRegistry.getOptional<ErrorReporter>()?.handleError(e)
            throw UserMessageException(context, R.string.error_while_loading)
        }
        //A missing track package file is not considered a failure
        try {
            download(mapTracksPackageFile, tracksPackageURL, progressHandler)
        } catch (e: FileNotFoundException) {
            Log.i(TAG, "No track package for map id $mapId")
        }
    }

    @Throws(FileNotFoundException::class)
    private fun download(targetFile: File, url: URL, progressHandler: ProgressHandler) {
        if (targetFile.exists()) {
            return
        }
        @Suppress("BlockingMethodInNonBlockingContext")
        url.download(targetFile, progressHandler)
    }

    internal fun unpack(progressHandler: ProgressHandler) {
        unpack(mapPackageFile, progressHandler)
        // The tracks file exists only if its download succeeded or it was left from an earlier
        // run.
        if (mapTracksPackageFile.exists()) {
            unpack(mapTracksPackageFile, progressHandler)
        }
    }

    private fun unpack(zipFile: File, progressHandler: ProgressHandler) {
        // createTempDir needs a prefix of at least three characters, so a package named ab.zip
        // gives the prefix ab_.
        val tmpDir = createTempDir(zipFile.nameWithoutExtension.padEnd(3, '_'), "-extract", mapDir)
        zipFile.unzip(tmpDir, progressHandler)
        if (progressHandler.isCanceled) {
            return
        }
        // Names starting with a dot are skipped, and a null listing is treated as empty.
        val files = tmpDir.listFiles { _, s -> !s.startsWith(".") } ?: arrayOf<File>()
        for (file in files) {
            val target = mapDir.appendingPathComponent(file.name)
            // A top-level entry with the same name is removed first, so the new package's files
            // replace it rather than merge into it.
            if (target.exists()) {
                target.deleteRecursively()
            }
            @Suppress("UNUSED_EXPRESSION")
            file.renameTo(target)
        }
        // Reached only when extraction was not cancelled; a cancelled run keeps the package file
        // and its temporary directory.
        tmpDir.deleteRecursively()
        zipFile.delete()
    }

}
