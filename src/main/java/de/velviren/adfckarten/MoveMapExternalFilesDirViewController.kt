/*
 * Builds a page for moving the map data directory to another storage location. On creation it
 * measures the current directory's size in a background task, and only after that succeeds does it
 * list the candidate directories. The candidates are every available external files directory plus
 * the internal files directory, each marked as current, selectable or short of space. Choosing a
 * row asks for confirmation, then runs MoveMapExternalFilesDirAction in a second background task
 * and pops this page from the `finally` callback. The companion's `isAvailable` applies a stricter
 * volume count than the page itself.
 */
package de.velviren.adfckarten

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.finally
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showBackgroundTaskProgress
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.calculateSize
import de.velviren.adfckarten.misc.setPageContentPadding
import java.io.File
import java.io.IOException

class MoveMapExternalFilesDirViewController(navigationController: NavigationController) :
    AppPageViewController(navigationController, "move-map-storage-location") {

    var onSelect: (File) -> Unit = { _ -> }
    /**
     * Runs after the superclass's didDisappear handling, each time this page disappears.
     */
    var onDisappear: () -> Unit = {}

    init {
        navigationBar.setTitle(context.getString(R.string.move_map_data))

        val column = ColumnView(context).apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            spacingDp = AppStyle.config.largeSpaceDp
            setPaddingDp(0f, AppStyle.config.pageMarginDp, 0f, AppStyle.config.pageMarginDp)
        }
        // The scroll wrapper, not the column itself, becomes the page content, so a long list of
        // volumes can scroll.
        column.scrolled().apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            setContentView(this)
        }

        column.add(
            AppStyle.contentTextView(context, context.getString(R.string.move_map_data_info)).apply {
                setPageContentPadding()
            },
            HorizontalAlignment.Left
        )

        // Read once when the page opens, so the size shown and the free-space checks refer to this
        // directory.
        val mapExternalFilesDir = Settings.shared().mapExternalFilesDir
        // The whole tree is measured off the main thread, and the rest of the page is built inside
        // the success callback with the resulting byte count.
        context.showBackgroundTaskProgress(null) { taskProgress ->
            mapExternalFilesDir.calculateSize()
        }.onSuccess { totalBytes ->
            column.add(
                AppStyle.contentTextView(
                    context,
                    context.getString(R.string.required_space) + ": " + context.getString(R.string.calculating)
                ).apply {
                    setPageContentPadding()
                    text = context.getString(R.string.required_space) + ": " + SimpleFormatting.formatFileSize(
                        totalBytes
                    )
                },
                HorizontalAlignment.Left
            )

            // getExternalFilesDirs needs API 19, so older devices only get a "not available"
            // message.
            if (Build.VERSION.SDK_INT >= 19) {
                // getExternalFilesDirs can return null entries for volumes that are not currently
                // available. The internal files directory is appended so it is always a candidate;
                // nulls are dropped afterwards.
                val files = ArrayList<File?>()
                files.addAll(context.externalFilesDirs().asList())
                files.add(context.filesDir)
                val storageDirs = files.filterNotNull()

                // Checks the unfiltered list, so any missing volume triggers a warning even though
                // the remaining ones are still listed.
                if (files.any { it == null }) {
                    column.add(
                        AppStyle.contentTextView(
                            context,
                            context.getString(R.string.check_storage_volumes)
                        ).apply {
                            setPageContentPadding()
                            setTextColor(AppStyle.config.negativeColor)
                        },
                        HorizontalAlignment.Left
                    )
                }

                // One entry is normally the current location, so at least two are needed for any
                // move target to exist.
                if (storageDirs.size > 1) {
                    column.add(
                        AppStyle.subtitleTextView(context, context.getString(R.string.storage_volumes)).apply {
                            setPageContentPadding()
                        }
                    )

                    val storageVolumes = storageDirs.map {
                        StorageVolumeInfo(
                            dir = it,
                            name = it.storageName()
                        )
                    }

                    storageVolumes.forEach { storageVolume ->
                        // A target needs 100 MB free on top of the data to be moved
                        val mode = if (Settings.shared().mapExternalFilesDir.canonicalFile != storageVolume.dir.canonicalFile) {
                            // Example: with 50 MB of map data (52428800 bytes), the volume needs
                            // more than 157286400 bytes free to be selectable.
                            if (storageVolume.dir.freeSpace > 100*1024*1024 + totalBytes)
                                StorageRowView.Mode.selectable
                            else
                                StorageRowView.Mode.insufficientSpace
                        } else StorageRowView.Mode.current
                        val row = StorageRowView(
                            context, storageVolume, mode = mode
                        )
                        // Each row captures its own volume and the single size measured at page
                        // open.
                        row.onSelect = {
                            confirmMoveDataTo(storageVolume, totalBytes)
                        }
                        column.add(row, HorizontalAlignment.Fill)
                        // A separator follows every row, including the last.
                        column.addHLine()
                    }
                }
                else {
                    column.add(
                        AppStyle.contentTextView(
                            context,
                            context.getString(R.string.no_external_storage_available)
                        ).apply {
                            setPageContentPadding()
                            setTextColor(AppStyle.config.negativeColor)
                        }
                    )
                }
            }
            else {
                column.add(
                    AppStyle.contentTextView(
                        context,
                        context.getString(R.string.function_not_available_on_device)
                    ).apply {
                        setPageContentPadding()
                        setTextColor(AppStyle.config.negativeColor)
                    }
                )
            }
        }
    }

    override fun didDisappear() {
        super.didDisappear()
        onDisappear()
    }

    /**
     * The source is read again when a row is chosen, not taken from the value captured at page
     * open.
     */
    private fun confirmMoveDataTo(storageVolume: StorageVolumeInfo, totalBytes: Long) {
        val from = Settings.shared().mapExternalFilesDir
        context.confirm(context.getString(R.string.really_move_map_data_to_, storageVolume.name)) {
            context.showBackgroundTaskProgress(context.getString(R.string.moving_map_data)) { progress ->
                val dirMover = MoveMapExternalFilesDirAction(
                    context,
                    from,
                    storageVolume.dir,
                    totalBytes
                )
                dirMover.execute(progress)
            }.finally {
                // Leaves the page once the move task ends.
                navigationController.popViewControllerAnimated()
            }
        }
    }

    /**
     * Before API 26 there is no StorageManager lookup by file, so the absolute path serves as the
     * label.
     */
    @Throws(IOException::class)
    private fun File.storageName() =
        if (Build.VERSION.SDK_INT >= 26) storageNameApi26(this)
        else absolutePath

    @RequiresApi(26)
    @Throws(IOException::class)
    private fun storageNameApi26(file: File): String {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Uses the system's user-visible volume description when the file lies on a known storage
        // volume.
        storageManager.getStorageVolume(file)?.getDescription(context)?.let { return it }
        // The internal files directory gets a fixed label; any other directory falls back to its
        // path.
        if (file.canonicalFile == context.filesDir.canonicalFile) {
            return "Internal App storage"
        }
        return file.absolutePath
    }

    companion object {
        /**
         * Counts only external files directories, without filesDir, so it needs two non-null
         * external directories. The page itself already shows targets with one external directory
         * plus filesDir.
         */
        fun isAvailable(context: Context): Boolean {
            return Build.VERSION.SDK_INT >= 19 && (context.externalFilesDirs().filterNotNull().size > 1)
        }
    }
}

/**
 * The null type argument returns the root app-specific directory on each volume, not a typed
 * subdirectory.
 */
@RequiresApi(19)
internal fun Context.externalFilesDirs(): Array<File?> = getExternalFilesDirs(null)
