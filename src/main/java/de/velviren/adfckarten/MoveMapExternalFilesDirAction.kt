/*
 * Moves the app's map data from one external files directory to another while reporting progress
 * through a TaskProgress. execute runs on the calling thread and uses onMainSync to block map file
 * access and take the tile cache out of the ServiceRegistry. It then clears the target, copies,
 * points the setting at the target and registers a new cache there. Once copying starts, the
 * finally block ends the blocking operations and restores a cache if none is registered. Deleting
 * the source comes last, and its errors are only logged.
 */
package de.velviren.adfckarten

import android.content.Context
import android.util.Log
import de.ralrolix.androidutilkotlin.TaskProgress
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.map.TileDiskCache
import java.io.File
import java.io.IOException

/**
 * totalBytes is the divisor for the progress fraction in both the copy phase and the delete phase.
 */
class MoveMapExternalFilesDirAction(
    val context: Context,
    val srcExternalFilesDir: File,
    val targetExternalFilesDir: File,
    val totalBytes: Long,
) {
    /**
     * Every name here is cleared in the target before copying and deleted from the source
     * afterwards.
     */
    private val dirNames = listOf("maps", "tileCache", "track-packages")
    /**
     * "maps" and "track-packages" are copied. "tileCache" is cleared in the target and deleted from
     * the source, and a fresh cache starts in the new location.
     */
    private val copyDirNames = listOf("maps", "track-packages")

    fun execute(taskProgress: TaskProgress) {
        taskProgress.message = context.getString(R.string.preparing)
        onMainSync {
            try {
                // If blocking cannot begin, the user gets a message, and nothing on disk has
                // changed yet.
                MapFileStorageAccess.beginBlockingOperations()
            } catch (e: IllegalStateException) {
                throw UserMessageException(context, R.string.moving_map_data_not_possible)
            }
            val tileDiskCache = ServiceRegistry.getOptional<TileDiskCache>()
            // The cache is unregistered before disposal. The finally block below checks this
            // registry slot to decide whether a replacement cache is needed.
            ServiceRegistry.remove<TileDiskCache>()
            tileDiskCache?.dispose()
        }
        taskProgress.progressValue = null
        taskProgress.message = context.getString(R.string.cleaning_up)
        dirNames.forEach { dirName ->
            removeTargetDir(dirName)
        }
        taskProgress.message = "(1/2) " + context.getString(R.string.copying)
        try {
            var copied = 0L
            taskProgress.progressValue = 0f

            copyDirNames.forEach { dirName ->
                copyDir(dirName) { length ->
                    copied += length
                    // For example, with totalBytes 200, copying files of 50 and 30 bytes sets
                    // progress to 0.25 and then 0.4.
                    taskProgress.progressValue = (copied.toDouble() / totalBytes.toDouble()).toFloat()
                }
            }
            onMainSync {
                // This block is reached only when both directories copied without a throw.
                // Otherwise the setting keeps naming the source.
                Settings.shared().mapExternalFilesDir = targetExternalFilesDir
                InstalledMaps.shared().updateTilePackages()
                val tileDiskCache = TileDiskCache(
                    context,
                    InstalledMaps.shared().tileCacheDir(),
                    Config.shared.tileSize
                )
                ServiceRegistry.register(tileDiskCache)
                GlobalMapChangedObservable.shared.postNotification()
            }
        } finally {
            onMainSync {
                // After a failed copy, the cache starts again in the folder the setting still names.
                if (ServiceRegistry.getOptional<TileDiskCache>() == null) {
                    ServiceRegistry.register(TileDiskCache(context, InstalledMaps.shared().tileCacheDir(), Config.shared.tileSize))
                }
                MapFileStorageAccess.finishBlockingOperations()
            }
        }
        taskProgress.progressValue = null
        taskProgress.message = "(2/2) " + context.getString(R.string.cleaning_up)
        try {
            var deleted = 0L
            // The counter restarts at zero and uses the same divisor, so the second phase shows
            // its own fraction.
            taskProgress.progressValue = 0f
            dirNames.forEach { dirName ->
                deleteSourceDir(dirName) { length ->
                    deleted += length
                    taskProgress.progressValue = (deleted.toDouble() / totalBytes.toDouble()).toFloat()
                }
            }
        } catch (e: Throwable) {
            // Failures here are logged and swallowed, because the copied data and the new setting
            // are already in place.
            Log.e(this::class.java.name, "Error while deleting old map data", e)
        }
    }

    private fun removeTargetDir(name: String) {
        val dir = targetExternalFilesDir.appendingPathComponent(name)
        if (dir.exists()) {
            // Clears leftovers in the target, because copyTo without overwrite throws when the
            // destination file already exists.
            dir.deleteRecursively()
        }
    }

    private fun copyDir(name: String, onFileCopied: (Long) -> Unit) {
        val srcDir = srcExternalFilesDir.appendingPathComponent(name)
        val targetDir = targetExternalFilesDir.appendingPathComponent(name)
        if (!srcDir.exists()) {
            return
        }
        targetDir.mkdirs()

        // walkTopDown yields the source dir itself first (its relative path is empty, so dest is
        // targetDir) and each directory before its contents. This way, parents exist before files
        // are copied into them.
        srcDir.walkTopDown().forEach {
            val relDest = it.toRelativeString(srcDir)
            val dest = File(targetDir, relDest)
            if (it.isDirectory) {
                dest.mkdirs()
            } else if (it.isFile) {
                val result = it.copyTo(dest)
                // A length mismatch aborts the whole copy. execute's finally block then
                // re-registers a cache and ends blocking.
                if (result.length() != it.length()) {
                    throw IOException("Error copying file")
                }
                onFileCopied(it.length())
            }
        }
    }

    private fun deleteSourceDir(name: String, onFileDeleted: (Long) -> Unit) {
        val srcDir = srcExternalFilesDir.appendingPathComponent(name)
        if (!srcDir.exists()) {
            return
        }
        // walkBottomUp yields files before their directory, so each file is measured and reported
        // before the directory is removed.
        srcDir.walkBottomUp().forEach {
            if (it.isDirectory) {
                it.deleteRecursively()
            } else if (it.isFile) {
                val length = it.length()
                it.delete()
                onFileDeleted(length)
            }
        }
    }
}
