/*
 * Shows one installed track package as a page with its title, subtitle and a list of its tracks,
 * from which the user can show a track, open its details, or delete the whole package. The list
 * component loads the rows and calls back into an anonymous delegate. That delegate parses the
 * chosen GPX file in the background under a progress dialog, then either forwards the track to
 * this page's Delegate or pushes a details page. The delete button appears only after the list has
 * loaded successfully, and the list is disposed when the page disappears.
 */
package de.velviren.adfckarten.code_track_packages

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.tracks.BuiltinTrack
import de.velviren.adfckarten.tracks.BuiltinTrackDetailsViewController
import de.velviren.adfckarten.tracks.TrackRowInfo

class CodeTrackPackageViewController(
    navigationController: NavigationController,
    val trackPackage: InstalledCodeTrackPackages.Package,
    val delegate: Delegate
) : AppPageViewController(navigationController, "track-package", trackPackage.code) {

    /**
     * Implemented by the caller that actually displays a track and owns the shared active-track
     * property.
     */
    interface Delegate {
        fun showTrack(activeTrackInfo: ActiveTrackInfo)
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
    }

    /**
     * Bridges list-row actions to this page, so the list never talks to the outer delegate
     * directly.
     */
    private val listViewComponent = CodeTrackPackageListComponent(
        context, trackPackage,
        object : CodeTrackPackageListComponent.Delegate {
            // The track is parsed off the main thread, and only a successful parse reaches
            // showTrack. The ActiveTrackInfo is keyed by the file's absolute path.
            override fun showBuiltinTrack(item: TrackRowInfo) {
                context.showProgress(R.string.loading) {
                    Future.async {
                        BuiltinTrack(context, item.gpxFile)
                    }
                }.onSuccess { builtin: BuiltinTrack ->
                    showTrack(
                        ActiveTrackInfo(
                            builtin.gpxFile.absolutePath, builtin.track
                        )
                    )
                }
            }

            // The details page's showTrack callback calls showBuiltinTrack again, so showing a
            // track from there parses the GPX file a second time rather than reusing builtinTrack.
            override fun showBuiltinTrackDetails(item: TrackRowInfo) {
                context.showProgress(R.string.loading) {
                    Future.async {
                        BuiltinTrack(context, item.gpxFile)
                    }
                }.onSuccess { builtinTrack: BuiltinTrack ->
                    navigationController.pushViewControllerAnimated(
                        BuiltinTrackDetailsViewController(navigationController, builtinTrack).apply {
                            showTrack = {
                                showBuiltinTrack(item)
                            }
                        })
                }
            }

            // null comes from a row's hide button and clears the active track
            override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
                if (activeTrackInfo == null) delegate.activeTrackProperty().value = null
                else this@CodeTrackPackageViewController.showTrack(activeTrackInfo)
            }

            // Passes the outer delegate's own property through, so the list and the caller read
            // and write one shared active track.
            override fun activeTrackProperty(): Property<ActiveTrackInfo?> =
                delegate.activeTrackProperty()
        })

    init {
        // Navigation setup
        navigationBar.setTitle(R.string.track_package)

        // Content view
        val contentView = ColumnView(context)
        contentView.spacingDp = mediumSpaceDp

        contentView.add(
            AppStyle.titleTextView(contentView.context, trackPackage.title).withLRPadding(),
            HorizontalAlignment.Fill
        )

        contentView.add(
            AppStyle.subtitleTextView(contentView.context, trackPackage.subtitle).withLRPadding(),
            HorizontalAlignment.Fill)

        contentView.add(listViewComponent.listView,
            HorizontalAlignment.Fill, 1.0f)

        setContentView(contentView)

        // The delete button is offered once the package contents have loaded
        listViewComponent.startLoading().onSuccess {
            // Set only in the success branch, so a package whose contents fail to load offers no
            // delete action.
            navigationBar.setRightItem(
                AppStyle.tintedButton(context, R.drawable.trash) {
                    actionDelete()
                }
            )
        }
    }

    override fun didDisappear() {
        super.didDisappear()
        // Lets the list component release its resources once the page is off screen.
        listViewComponent.dispose()
    }

    private fun showTrack(trackInfo: ActiveTrackInfo) {
        delegate.showTrack(trackInfo)
    }


    /**
     * The steps run in order after confirmation: close the page, unregister the package by code,
     * then delete its files. For code "abc", the directory removed is codeTrackPackagesDir()/abc,
     * deleted recursively in the background under a progress dialog.
     */
    private fun actionDelete() {
        context.confirm(R.string.really_delete_package) {
            navigationController.popViewControllerAnimated()
            InstalledCodeTrackPackages.shared().removePackage(trackPackage.code)
            context.showProgress(R.string.deleting) {
                Future.async {
                    Config.shared.tracks.codeTrackPackagesDir()
                        .appendingPathComponent(trackPackage.code)
                        .deleteRecursively()
                }
            }
        }
    }
}
