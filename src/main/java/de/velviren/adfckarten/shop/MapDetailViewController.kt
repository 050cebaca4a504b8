/*
 * Builds the shop detail page for one map, showing its description, an optional preview image, and
 * buttons whose visibility follows the purchase, install and download state. Construction lays out
 * the views, fills the fixed text once, seeds the progress display from ChangePublisher's current
 * value, refreshes the buttons, starts loading the preview in the background and then subscribes
 * to ChangePublisher. Subscriber callbacks send progress for this exact map id and version to
 * updateProgress and send other changes to updateState. Both of those pass the last stored
 * progress to ShopUtil.setupButtons. Purchase, download, update, show and track actions are
 * callback properties that the owner assigns.
 */
package de.velviren.adfckarten.shop

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.ensureLargeEnoughTouchArea
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showBackgroundTaskProgress
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.startActivitySafely
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.map.TileDiskCache
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.AspectRatioImageView
import de.velviren.adfckarten.misc.cancelButton
import de.velviren.adfckarten.misc.join
import de.velviren.adfckarten.shop.ChangePublisher.Progress2
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * The page is registered with the identifier "shop.detail" plus the map id; showUpdateIfAvailable
 * is handed unchanged to ShopUtil.setupButtons on every button refresh.
 */
class MapDetailViewController(
    navigationController: NavigationController,
    val shopData: ShopData,
    val mapDescription: MapDescription,
    val showUpdateIfAvailable: Boolean,
) : AppPageViewController(
    navigationController,
    "shop.detail",
    mapDescription.id,
) {
    /**
     * These default to no-ops; the button listeners read the property at click time, so the owner
     * can assign them after construction.
     */
    var purchase: () -> Unit = {}
    var download: () -> Unit = {}
    var update: () -> Unit = {}
    var show: () -> Unit = {}
    var showTracks: () -> Unit = {}

    private val progressInfoTextView = AppStyle.smallContentTextView(context, "")
    private val infoText1View = AppStyle.smallContentTextView(context, "")
    private val titleView = AppStyle.titleTextView(context, "")
    private val subtitleView = AppStyle.subtitleTextView(context, "")
    private val infoText2View = AppStyle.smallContentTextView(context, "")
    private val detailInfoView = AppStyle.smallContentTextView(context, "")
    private val importantNoticeView = AppStyle.contentTextView(context, "").also { it.setTextColor(Color.rgb(200, 55, 55)) }
    private val emailButton = AppStyle.textButton(context, "") { sendEmail() }
    private val purchaseButton = ShopUtil.purchaseButton(context, "1,09€") { purchase() }
    private val downloadButton = ShopUtil.downloadButton(context) { download() }
    private val updateButton = ShopUtil.updateButton(context) { update() }
    /**
     * The page is popped before show() runs, so show() acts with this page already removed from
     * navigation.
     */
    private val showButton = ShopUtil.showButton(context) {
        navigationController.popViewControllerAnimated()
        show()
    }
    private val tracksButton = AppViews.iconActionButton(
        context,
        R.drawable.tracks,
        AppStyle.config.contentTintColor,
    ) { showTracks() }
    private val cancelButton: ImageButton = cancelButton(context) { cancel() }
    private val deleteDataButton = ShopUtil.deleteDataButton(context) { deleteData() }
    private val printMapButton = AppStyle.textButton(
        context,
        context.getString(R.string.purchase_printed_map),
    ) { purchasePrintedMap() }
    private val imageContainer = FrameLayout(context)
    private val isNewLabel = AppStyle.smallContentTextView(context, context.getString(R.string._new)).apply {
        setTextColor(AppStyle.config.negativeColor)
    }
    /**
     * Parsed once; this is null when there is no link or parsing throws, and that hides the print
     * button and makes purchasePrintedMap do nothing.
     */
    private val printedMapUri: Uri? = mapDescription.printMapLink?.let {
        try {
            Uri.parse(it)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Holds the last progress passed to updateProgress, so that updateState can rebuild the
     * buttons with a running operation in mind; cancel() sets it back to null.
     */
    private var progress: Progress2? = null

    private val changePublisherSubscriber = object : ChangePublisher.Subscriber {
        override fun onProgressChanged(map: Map, progress: Progress2?) {
            // Events for other maps, or for another version of the same map id, are ignored; a
            // download of a newer version therefore does not drive this page's progress bar.
            if (mapDescription.id != map.id || mapDescription.version != map.version) return
            updateProgress(progress)
        }

        override fun onPurchasesChanged() {
            updateState()
        }

        override fun onInstalledMapsChanged() {
            updateState()
        }

        // Track package changes do not affect anything shown here.
        override fun onInstalledCodeTrackPackagesChanged() {
        }

        override fun onProductDetailsChanged() {
            updateState()
        }
    }

    /**
     * The order matters here: views must exist before setupStatic and updateProgress write to
     * them, and subscribing comes last so that no callback reaches a half-built page.
     */
    init {
        navigationBar.setTitle(mapDescription.name)

        val pageMargin = AppStyle.config.pageMarginDp
        val contentColumn = ColumnView(context)
        val columnView = ColumnView(context)

        (progressInfoTextView to HorizontalAlignment.Right).let { (view, align) ->
            view.setPaddingDp(pageMargin, 0f, pageMargin, 0f)
            view.setGravity(Gravity.RIGHT)
            // The progress text is added outside the scrolled content, so it stays pinned at the
            // top while the details scroll.
            columnView.add(view, align)
        }

        contentColumn.let {
            it.setPaddingDp(0f, AppStyle.config.mediumSpaceDp, 0f, AppStyle.config.mediumSpaceDp)
            it.spacingDp = AppStyle.config.mediumSpaceDp
            // Weight 1 gives the scroll area all the height left below the progress text.
            columnView.add(it.scrolled(), HorizontalAlignment.Fill, 1f)
        }

        RowView(context).also { rowView ->
            contentColumn.add(rowView, HorizontalAlignment.Fill)
            rowView.setPaddingDp(pageMargin, AppStyle.config.mediumSpaceDp, pageMargin, 0f)

            ColumnView(rowView.context).also { infoColumn ->
                infoColumn.setPaddingDp(0f, AppStyle.config.mediumSpaceDp, 0f, AppStyle.config.mediumSpaceDp)
                infoColumn.spacingDp = 8f

                infoColumn.add(infoText1View)
                infoColumn.add(titleView)
                infoColumn.add(subtitleView)
                infoColumn.add(infoText2View)

                // The info column takes the spare width (weight 1), while the button column at
                // weight 0 is only as wide as its buttons.
                rowView.add(infoColumn, VerticalAlignment.Top, 1f)
            }

            ColumnView(rowView.context).also { buttonColumn ->
                buttonColumn.setPaddingDp(0f, AppStyle.config.mediumSpaceDp, 0f, AppStyle.config.mediumSpaceDp)
                buttonColumn.usesPaddingFromChildren = true
                buttonColumn.spacingDp = AppStyle.config.largeSpaceDp

                buttonColumn.add(isNewLabel, HorizontalAlignment.Right)
                buttonColumn.add(purchaseButton, HorizontalAlignment.Right)
                buttonColumn.add(downloadButton, HorizontalAlignment.Right)
                buttonColumn.add(updateButton, HorizontalAlignment.Right)
                buttonColumn.add(showButton, HorizontalAlignment.Right)
                buttonColumn.add(tracksButton, HorizontalAlignment.Right)
                buttonColumn.add(cancelButton, HorizontalAlignment.Right)
                buttonColumn.add(emailButton, HorizontalAlignment.Right)
                buttonColumn.add(deleteDataButton, HorizontalAlignment.Right)

                rowView.add(buttonColumn, VerticalAlignment.Top, 0f)
            }
        }

        // Detail text, notice, preview image and print button are stacked below the header row
        // inside the same scrolled column.
        ColumnView(context).also { detailColumn ->
            detailColumn.setPaddingDp(pageMargin, 0f, pageMargin, 0f)
            detailColumn.spacingDp = AppStyle.config.mediumSpaceDp
            contentColumn.add(detailColumn, HorizontalAlignment.Fill)

            detailColumn.add(detailInfoView, HorizontalAlignment.Fill)
            detailColumn.add(importantNoticeView, HorizontalAlignment.Fill)
            detailColumn.add(imageContainer, HorizontalAlignment.Fill)
            detailColumn.add(printMapButton)
        }

        setContentView(columnView)

        setupStatic()
        // Seeding with the current progress shows an operation that is already running, such as a
        // download started from another page, right away rather than waiting for the next event.
        updateProgress(ChangePublisher.shared.currentProgress(mapDescription.id, mapDescription.version))

        updateState()

        // The preview is fetched and decoded on a new single-thread executor; on failure it is
        // only logged and the image container stays empty.
        mapDescription.previewURL?.let { previewURL ->
            Future.async(Executors.newSingleThreadExecutor()) {
                val url = URL(previewURL)
                url.openStream().use { BitmapFactory.decodeStream(it) }
            }.onSuccess { bitmap ->
                val imageView = AspectRatioImageView(context).also {
                    it.adjustViewBounds = true
                    it.setAllowUpscaling(true)
                    it.mode = AspectRatioImageView.Mode.ADJUST_HEIGHT
                    it.setImageBitmap(bitmap)
                    it.scaleType = ImageView.ScaleType.FIT_XY
                    it.setPadding(0, 0, 0, 0)
                }
                // Clearing first keeps the container at no more than one image.
                imageContainer.removeAllViews()
                imageContainer.addView(imageView.also {
                    ViewLayoutParams(it).fillWidth().wrapHeight()
                })
            }.onFailure {
                Log.e(javaClass.name, "Loading preview failed: $it")
            }
        }

        ChangePublisher.shared.addSubscriber(changePublisherSubscriber)
    }

    /**
     * The subscription is added only in init, so once it is removed here this instance gets no
     * further change events.
     */
    override fun didDisappear() {
        super.didDisappear()
        ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
    }

    /**
     * Runs once from init: it fills text that never changes for this page and hides any view whose
     * text is blank.
     */
    private fun setupStatic() {
        progressInfoTextView.visibility = View.GONE
        progressBar.progressValue = 0f
        val seriesName = mapDescription.seriesid?.let { shopData.serienMap[it]?.name }

        infoText1View.text = listOf(seriesName, mapDescription.scaleInfo).join(" ")
        titleView.text = mapDescription.name
        subtitleView.text = mapDescription.subtitle
        checkHide(subtitleView)
        infoText2View.text = listOf(mapDescription.edition, mapDescription.fileSizeInfo).join(", ")
        checkHide(infoText2View)
        detailInfoView.text = listOf(mapDescription.detailInfoLine1, mapDescription.detailInfoLine2, mapDescription.detailInfoLine3).join("\n")
        checkHide(detailInfoView)
        importantNoticeView.text = mapDescription.importantNotice
        checkHide(importantNoticeView)
        // The email button is hidden when the title is null or only whitespace; otherwise it gets
        // the title and an enlarged touch area.
        mapDescription.emailButtonTitle?.also {
            if (it.trim().isNotEmpty()) {
                emailButton.text = it
                emailButton.ensureLargeEnoughTouchArea()
            } else {
                emailButton.visibility = View.GONE
            }
        } ?: run {
            emailButton.visibility = View.GONE
        }

        if (printedMapUri != null) {
            printMapButton.visibility = View.VISIBLE
        } else {
            printMapButton.visibility = View.GONE
        }
    }

    fun updateState() {
        // The stored progress field is used here, so a refresh caused by a purchase or install
        // change keeps any running operation's buttons, such as cancel.
        ShopUtil.setupButtons(showUpdateIfAvailable, mapDescription, purchaseButton, downloadButton, updateButton, showButton, cancelButton, deleteDataButton, progress)
        // The "new" label is always hidden on this page.
        isNewLabel.setVisibleOrGone(false)

        // Tracks can only be shown for maps that are installed
        val isInstalled = InstalledMaps.shared().maps.any { it.id == mapDescription.id }
        // The match uses the id alone, so an installed map of any version enables the tracks
        // button.
        tracksButton.setVisibleOrGone(isInstalled)
    }

    /**
     * This only ever hides the view and never shows it again; that is enough because setupStatic
     * sets each text once.
     */
    private fun checkHide(textView: TextView) {
        if (textView.text.toString().trim().isEmpty()) {
            textView.visibility = View.GONE
        }
    }

    /**
     * A non-null progress shows the message and percent and fills the bar; null clears both.
     * Either way the buttons are rebuilt from the new value before it is stored.
     */
    private fun updateProgress(progress: Progress2?) {
        progress?.also { p ->
            val progressText = p.valuePercent?.let { p -> "$p%" }
            progressInfoTextView.text = listOf(p.message, progressText).join(", ")
            progressInfoTextView.visibility = View.VISIBLE
            // valuePercent runs 0 to 100 and the bar takes 0 to 1; for example 42 gives "42%"
            // and 0.42. A null percent shows the message alone with an empty bar.
            val progressValue = p.valuePercent ?: 0
            progressBar.progressValue = progressValue / 100.0f
        } ?: run {
            progressBar.progressValue = 0f
            progressInfoTextView.text = ""
            progressInfoTextView.visibility = View.GONE
        }

        // The argument is used here rather than the field, because the field is updated only on
        // the next line.
        ShopUtil.setupButtons(showUpdateIfAvailable, mapDescription, purchaseButton, downloadButton, updateButton, showButton, cancelButton, deleteDataButton, progress)
        this.progress = progress
    }

    /**
     * A null subject or body becomes empty, and Uri.encode escapes both, so spaces or '&' in the
     * text cannot break the mailto query.
     */
    private fun sendEmail() {
        val subject = mapDescription.emailSubject ?: ""
        val body = mapDescription.emailBody ?: ""
        val uri = "mailto:contact@mapshop.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        context.startActivitySafely(intent)
    }

    private fun purchasePrintedMap() {
        // It only acts when the link parsed; the analytics event is recorded before the external
        // view is opened.
        printedMapUri ?.let {
            App.shared.analyticsService.event("shop.show-print-map", mapDescription.id)

            val intent = Intent(Intent.ACTION_VIEW, it)
            context.startActivitySafely(intent)
        }
    }

    /**
     * The running operation is cancelled and the display is cleared at once, without waiting for a
     * publisher event; progress becomes null.
     */
    private fun cancel() {
        progress?.cancel()
        updateProgress(null)
    }

    /**
     * After the user confirms, this runs in the background: the map directory is the installed
     * maps dir plus the map id, any tile cache entries for it are invalidated, and then the
     * directory is deleted.
     */
    private fun deleteData() {
        val message = context.getString(R.string.message_confirm_delete_data)
        context.confirm(message) {
            context.showBackgroundTaskProgress(context.getString(R.string.deleting)) {
                MapFileStorageAccess.performOperation(context) {
                    val mapDir = File(InstalledMaps.shared().mapsDir(), mapDescription.id)
                    // getOptional allows for no registered cache; invalidation is then skipped and
                    // deletion still goes ahead.
                    ServiceRegistry.getOptional(TileDiskCache::class)?.invalidateForMapDirectory(mapDir)
                    mapDir.deleteRecursively()
                }
                // The installed maps list is updated on the main thread and only after the files
                // are gone, and the background task waits for that update to finish.
                onMainSync {
                    InstalledMaps.shared().removeInstalledMaps(setOf(mapDescription.id))
                }
            }
        }
    }
}
