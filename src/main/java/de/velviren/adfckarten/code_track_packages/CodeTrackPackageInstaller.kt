/*
 * Downloads a track package zip from the URL in gpxPackageInfo and unpacks it into a folder named
 * by code under the code-track packages directory. It then registers the package with
 * InstalledCodeTrackPackages. execute runs these steps in order inside
 * MapFileStorageAccess.performOperation and checks for cancellation between them, returning null
 * if canceled. A download IOException is logged, passed to an optional ErrorReporter and turned
 * into a UserMessageException. Unpacking replaces any earlier folder for the same code and then
 * deletes the zip.
 */
package de.velviren.adfckarten.code_track_packages

import android.content.Context
import android.util.Log
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.ralrolix.androidutilkotlin.TaskProgress
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.download
import de.ralrolix.kotlinutil.lastPathComponent
import de.ralrolix.kotlinutil.unzip
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.GPXPackageInfo
import de.velviren.adfckarten.map.MapFileStorageAccess
import java.io.File
import java.io.IOException
import java.net.URL

class CodeTrackPackageInstaller(
    val context: Context,
    val code: String,
    val gpxPackageInfo: GPXPackageInfo
) {
    /**
     * One folder per code, e.g. code "abc" gives codeTrackPackagesDir/abc; unpack wipes it before
     * each install.
     */
    val targetDir: File = Config.shared.tracks.codeTrackPackagesDir().appendingPathComponent(code)
    /**
     * Named after the URL's last path component, e.g. ".../tracks.zip" gives
     * downloadDir/tracks.zip, so packages whose URLs end in the same name share this file.
     */
    val downloadFile: File = Config.shared.downloadDir.appendingPathComponent(gpxPackageInfo.downloadURL.lastPathComponent())

    fun execute(taskProgress: TaskProgress): InstalledCodeTrackPackages.Package? {
        return MapFileStorageAccess.performOperation<InstalledCodeTrackPackages.Package?>(context) {
            if (taskProgress.isCanceled) {
                return@performOperation null
            }
            taskProgress.message = context.getString(R.string.downloading)
            download(taskProgress)
            if (taskProgress.isCanceled) {
                return@performOperation null
            }
            taskProgress.message = context.getString(R.string.unpacking)
            // Clears the progress value left by the download before the unzip reports its own
            // progress.
            taskProgress.progressValue = null
            unpack(taskProgress)

            if (taskProgress.isCanceled) {
                return@performOperation null
            }

            val p = InstalledCodeTrackPackages.Package(code, gpxPackageInfo.title, gpxPackageInfo.subtitle)

            // Runs synchronously on the main thread, so the package is already registered when p
            // is returned.
            onMainSync {
                InstalledCodeTrackPackages.shared().addPackage(p)
            }
            p
        }
    }

    private fun download(taskProgress: TaskProgress) {
        try {
            download(downloadFile, gpxPackageInfo.downloadURL, taskProgress)
        } catch (e: IOException) {
            val TAG = this.javaClass.name
            Log.e(TAG, "Error while loading", e)
            ServiceRegistry.getOptional(ErrorReporter::class)?.handleError(e)
            // Only IOException is reported and converted to a user message; other exceptions from
            // the download propagate unchanged.
            throw UserMessageException(context, R.string.error_while_loading)
        }
    }

    private fun download(targetFile: File, url: URL, taskProgress: TaskProgress) {
        url.download(targetFile, taskProgress)
    }

    private fun unpack(taskProgress: TaskProgress) {
        unpack(downloadFile, taskProgress)
    }

    //TODO: Test and check Cancel Handling
    private fun unpack(zipFile: File, taskProgress: TaskProgress) {
        // Refuses any code that does not resolve to a folder strictly inside the packages
        // directory, and drops the downloaded zip first.
        if (!isInsidePackagesDir(targetDir)) {
            zipFile.delete()
            throw UserMessageException(context, R.string.error_while_loading)
        }
        if (targetDir.exists()) {
            // Removes files from a previous install so none of them survive next to the new
            // contents.
            targetDir.deleteRecursively()
        }
        targetDir.mkdirs()
        zipFile.unzip(targetDir, taskProgress)
        if (taskProgress.isCanceled) {
            // Drops a partially unpacked folder; execute then sees the cancel flag and returns
            // null without registering.
            targetDir.deleteRecursively()
        }
        // Reached after both a finished and a canceled unzip, so the zip is removed either way.
        zipFile.delete()
    }

    private fun isInsidePackagesDir(dir: File): Boolean {
        val base = Config.shared.tracks.codeTrackPackagesDir().canonicalFile
        val target = dir.canonicalFile
        // Canonical paths resolve ".." and links. Example: with base /d/pkgs, code "a" gives
        // /d/pkgs/a and passes, code ".." gives /d and fails, and an empty code gives the base
        // itself and fails. trimEnd stops a doubled separator when base is "/".
        return target != base && target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
    }
}
