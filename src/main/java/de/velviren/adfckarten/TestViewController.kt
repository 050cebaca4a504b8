/*
 * A debug page with buttons that wipe installed map data, clear the locally cached purchases,
 * empty the tile disk cache, share a diagnostic report and open a text-styling test page. Each
 * action except the last runs as a background task with a progress display. Map files are deleted
 * inside MapFileStorageAccess.performOperation, and the in-memory state is then updated on the
 * main thread through onMainSync. The report lists the installed map ids and recursive listings of
 * the maps and tile cache directories, then goes to the share sheet when the task succeeds.
 */
package de.velviren.adfckarten

import android.graphics.BitmapFactory
import android.widget.Button
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.share
import de.ralrolix.androidutilkotlin.showBackgroundTaskProgress
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.map.TileDiskCache
import de.velviren.adfckarten.misc.join
import de.velviren.adfckarten.shop.MapInstaller
import java.io.File
import java.net.URL

internal class TestViewController(navigationController: NavigationController) : PageViewController(navigationController) {
    init {
        navigationBar.setTitle("Test")

        val flowView = setScrolledContentView()

        flowView.add(
            AppStyle.textButton(context, "Kartendaten komplett löschen") {
                context.showBackgroundTaskProgress("Löschen") {
                    // The files on disk are deleted first, and the in-memory list of installed
                    // maps is cleared only after that, on the main thread.
                    MapFileStorageAccess.performOperation(context) {
                        // delete maps dir
                        InstalledMaps.shared().mapsDir().deleteRecursively()
                    }
                    onMainSync {
                        InstalledMaps.shared().clear()
                    }
                }
            },
        )


        flowView.add(
            AppStyle.textButton(context, "Alle Käufe widerrufen") {
                context.showBackgroundTaskProgress("Löschen und Käufe widerrufen") {
                    MapFileStorageAccess.performOperation(context) {
                        InstalledMaps.shared().mapsDir().deleteRecursively()
                    }

                    // Remove purchases from cache.
                    onMainSync {
                        InstalledMaps.shared().clear()
                        // Purchases are revoked only in the local purchasedMaps collection. It is
                        // cleared together with the installed map list.
                        App.shared.purchasedMaps.clear()
                    }
                }
            },
        )


        flowView.add(
            AppStyle.textButton(context, "Clear Tile Cache") {
                context.showBackgroundTaskProgress("Clear Tile Cache") {
                    // If no TileDiskCache is registered, this task does nothing and no map change
                    // is posted.
                    ServiceRegistry.getOptional(TileDiskCache::class)?.also {
                        it.invalidateCompletely()
                        onMainSync {
                            // The notification is posted only after the cache has been
                            // invalidated, so listeners that react to it already see the empty
                            // cache.
                            GlobalMapChangedObservable.shared.postNotification()
                        }
                    }
                }
            },
        )

        flowView.add(
            AppStyle.textButton(context, "Share debugging information") {
                shareDebugInfo()
            }
        )

        flowView.add(
            AppStyle.textButton(context, "SpannedString test") {
                showSpannedStringTest()
            }
        )
    }

    private fun installButton(id: String, packageName: String, displayName: String): Button {
        return AppStyle.textButton(context, "'$displayName' installieren") {
            install(id, packageName, displayName)
        }
    }

    /**
     * Both download URLs are built from packageName. For example, "x" gives x.zip and x-tracks.zip
     * in the same test-data path. MapInstaller then runs with the task's progress reporter.
     */
    private fun install(id: String, packageName: String, displayName: String) {
        val packageURL = URL("http://testdata.example/test-data/$packageName.zip")
        val tracksPackageURL = URL("http://testdata.example/test-data/$packageName-tracks.zip")
        context.showBackgroundTaskProgress("Install '$displayName'") { taskProgress ->
            MapInstaller(
                context, id, 0f,
                packageURL,
                tracksPackageURL,
            ).execute(taskProgress)
        }
    }

    private fun shareDebugInfo() {
        context.showBackgroundTaskProgress("Collect debugging info") {
            val message = StringBuilder()

            message.append("Installed maps: ")
            message.append(InstalledMaps.shared().maps.map { it.id }.join(", "))
            message.append("\n\n")

            val mapsDir = InstalledMaps.shared().mapsDir()
            message.append("Contents of maps directory ${mapsDir.absolutePath}")
            message.append("\n")
            listDir(mapsDir, message)

            // This section is added only when a TileDiskCache is registered and its directory is
            // non-null.
            ServiceRegistry.getOptional(TileDiskCache::class)?.directory?.let { dir ->
                message.append("\n")
                message.append("Contents of tile cache directory ${dir.absolutePath}")
                message.append("\n")
                listDir(dir, message)
            }

            // The finished string is the task's result, and onSuccess hands it to the share call.
            message.toString()
        }.onSuccess { diagnosticInfo ->
            HomeActivity.shared.share("Bike Maps Debug Info", diagnosticInfo)
        }
    }

    /**
     * Walks dir top-down and writes one line per entry, using its path relative to dir.
     * Directories end in "/", and dir itself has an empty relative path, so its line is just "/".
     * Files show their length in bytes. For example, a 2048-byte a/b.png that decodes gives
     * "a/b.png (2048b) ok".
     */
    private fun listDir(dir: File, to: StringBuilder) {
        for (file in dir.walkTopDown()) {
            val relPath = file.relativeTo(dir)
            if (file.isDirectory) {
                to.append("$relPath/\n")
            } else {
                // Non-PNG files keep an empty marker, so their line has a trailing space after the
                // size.
                var str = ""
                if (file.extension == "png") {
                    // decodeFile returns null when the data cannot be decoded, and that null is
                    // what marks a PNG as "invalid".
                    val image = BitmapFactory.decodeFile(file.absolutePath)
                    str = if (image != null) "ok" else "invalid"
                }
                to.append("$relPath (${file.length()}b) $str\n")
            }
        }
    }

    fun showSpannedStringTest() {
        navigationController.pushViewControllerAnimated(SpannedStringTestController(navigationController))
    }
}
