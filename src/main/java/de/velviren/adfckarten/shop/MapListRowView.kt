/*
 * Builds one shop list row for a map. It shows series and scale, the map name with its action
 * buttons, an edition and distance line, matched search keywords or progress text, and a progress
 * bar. The constructor builds the layout and fills the fixed texts. It then fetches the current
 * progress for this map id and version from ChangePublisher.shared and sets up the buttons. Owners
 * push later changes through updateState, updateDistance and updateProgress, and assign the on…
 * callbacks that the buttons forward their clicks to.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.location.Location
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.TextSearchIndex
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.Insets
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.view.ProgressBarView
import de.ralrolix.androidutilkotlin.view.ViewWithPadding
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.join
import java.text.DecimalFormat

class MapListRowView(
        context: Context,
        val shopData: ShopData,
        val mapDescription: MapDescription,
        val isUpdateSection: Boolean,
        val searchWords: List<String>) : FrameLayout(context) {
    /**
     * The button click lambdas read these properties only when clicked, so callbacks assigned
     * after construction still take effect; until then a click does nothing.
     */
    var onPurchase: (() -> Unit) = {}
    var onDownload: (() -> Unit) = {}
    var onUpdate: (() -> Unit) = {}
    var onShowDetails: (() -> Unit) = {}
    var onShow: (() -> Unit) = {}

    private val infoTextView = AppStyle.listItemDescriptionView(context, "").apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val titleTextView = AppStyle.listItemTitleView(context, "").apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val infoTextView2 = AppStyle.listItemDescriptionView(context, "").apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val progressTextView = AppStyle.listItemDescriptionView(context, "").apply {
        isSingleLine = true
        // Truncating at the start keeps the end of the text visible when space is short, which is
        // where the percent part goes.
        ellipsize = TextUtils.TruncateAt.START
        gravity = Gravity.RIGHT
    }
    private val searchInfoTextView = AppStyle.listItemDescriptionView(context, "").apply {
        isSingleLine = true
        gravity = Gravity.RIGHT
        ellipsize = TextUtils.TruncateAt.END
        // Computed once here, because searchWords and mapDescription are constructor properties
        // and are already set when this initializer runs. The text is never recomputed later.
        text = searchInfoText()
    }
    /**
     * The price text shown on the button is fixed in this call, not taken from mapDescription.
     */
    private val purchaseButton = ShopUtil.purchaseButton(context, "1,09€") { onPurchase() }

    private val downloadButton = ShopUtil.downloadButton(context) { onDownload() }

    private val updateButton = ShopUtil.updateButton(context) { onUpdate() }

    private val installedButton = ShopUtil.showButton(context) { onShow() }

    private val cancelButton = de.velviren.adfckarten.misc.cancelButton(context) { cancel() }
    private val progressBar = ProgressBarView(context)

    private val isNewLabel = AppStyle.smallContentTextView(context, context.getString(R.string._new)).apply {
        setTextColor(AppStyle.config.negativeColor)
    }

    /**
     * Holds the last value passed to updateProgress, or null when nothing is running. cancel() and
     * every ShopUtil.setupButtons call use it.
     */
    private var progress: ChangePublisher.Progress2? = null

    val mapVersion:Float;

    init {
        // Outside the update section, the installed version is used when ShopUtil reports one,
        // otherwise the described version. The update section always uses the described version,
        // so the progress lookup below targets that version.
        mapVersion = if (!isUpdateSection) {
            ShopUtil.installedVersion(mapDescription.id) ?: mapDescription.version
        } else
            mapDescription.version;

        val pageMargin = AppStyle.config.pageMarginDp

        infoTextView.setPaddingDp(pageMargin, 0f, pageMargin, 0f)
        val layout = ColumnView(context).apply {
            setPaddingDp(0f, AppStyle.config.smallSpaceDp, 0f, 0f)
            add(RowView(context).apply {
                setPaddingDp(pageMargin, 0f, pageMargin, 0f)
                add(infoTextView, VerticalAlignment.Center)
            }, HorizontalAlignment.Fill)
            add(RowView(context).apply {
                setPaddingDp(pageMargin, 0f, pageMargin, 0f)
                usesPaddingFromChildren = true
                spacingDp = AppStyle.config.smallSpaceDp
                add(titleTextView, VerticalAlignment.Center, 1f)
                add(ViewWithPadding(purchaseButton, Insets {
                    topDp = mediumSpaceDp
                    bottomDp = mediumSpaceDp
                }), VerticalAlignment.Center)
                add(downloadButton, VerticalAlignment.Center)
                add(updateButton, VerticalAlignment.Center)
                add(installedButton, VerticalAlignment.Center)
                add(cancelButton, VerticalAlignment.Center)
            }, HorizontalAlignment.Fill)
            add(RowView(context).apply {
                setPaddingDp(pageMargin, 0f, pageMargin, 0f)
                spacingDp = AppStyle.config.smallSpaceDp
                add(infoTextView2, VerticalAlignment.Center, 1f)
                add(progressTextView, VerticalAlignment.Center)
                add(searchInfoTextView, VerticalAlignment.Center)
                add(isNewLabel, VerticalAlignment.Center)
            }, HorizontalAlignment.Fill)
            addSpace(AppStyle.config.tinySpaceDp)
            add(progressBar, HorizontalAlignment.Fill)
            // The row starts with an empty bar and hidden progress text; updateProgress below
            // changes both if an operation is already running.
            progressBar.progressValue = 0f

            progressTextView.visibility = View.GONE
        }
        setupStatic()
        addView(layout, LayoutParamConstants.fillWrap)

        // Order matters: static texts first, then the current progress is stored and the buttons
        // are set up. updateState repeats the button setup with that stored progress and hides the
        // "new" label. A null location fills the edition line without a distance.
        updateProgress(ChangePublisher.shared.currentProgress(mapDescription.id, mapVersion))
        updateState()
        updateDistance(null)
    }

    fun updateState() {
        ShopUtil.setupButtons(isUpdateSection, mapDescription, purchaseButton, downloadButton, updateButton, installedButton, cancelButton, null, progress)
        isNewLabel.setVisibleOrGone(false)
    }

    fun updateDistance(location: Location?) {
        // The distance is null when either the location or the map center is missing, and then no
        // distance part is built.
        val distance = location?.let { location ->
            mapDescription.center?.let {
                GeoLocations.distance(location.latitude, location.longitude, it.latitude, it.longitude, 0.0, 0.0)
            }
        }

        // The distance is divided by 1000 before formatting; 12 345.0 becomes 12.345, which
        // distanceFormatter renders as "12 km".
        val distancePart = distance?.let { context.getString(R.string.away_, distanceFormatter.format(it / 1000.0)) }

        infoTextView2.text = listOf(mapDescription.edition, distancePart).join(", ")
    }

    fun updateProgress(progress: ChangePublisher.Progress2?) {
        this.progress = progress

        progress?.let {
            // A missing percent sets the bar to 0 and leaves the percent part null; 42 sets the
            // bar to 0.42 and adds "42%" to the text.
            val percent = it.valuePercent ?: 0;
            progressBar.progressValue = percent / 100f
            progressTextView.text = listOf(it.message, it.valuePercent?.let { "$it%" }).join(", ");
            progressTextView.visibility = View.VISIBLE
            // Progress text and search info share the end of the row, and only one of them is
            // visible at a time.
            searchInfoTextView.visibility = View.GONE
        } ?: run {
            progressBar.progressValue = 0f
            progressTextView.text = ""
            progressTextView.visibility = View.GONE
            searchInfoTextView.visibility = View.VISIBLE
        }

        // The buttons are set up again on every call, with the new progress or with null.
        ShopUtil.setupButtons(isUpdateSection, mapDescription, purchaseButton, downloadButton, updateButton, installedButton, cancelButton, null, progress)
    }

    private fun setupStatic() {
        val series = mapDescription.seriesid
        val seriesName = if (series != null)
            // The series name stays null when the map has no series id or the id is missing from
            // serienMap.
            shopData.serienMap[series]?.name
        else
            null

        infoTextView.text = listOf(seriesName, mapDescription.scaleInfo).join(" ")
        titleTextView.text = mapDescription.name
    }

    private fun cancel() {
        // Local progress is cleared right after cancelling, so the row resets without waiting for
        // a further update.
        progress?.cancel()
        updateProgress(null)
    }

    // Lists the keywords in which every search word is the prefix of some word.
    private fun searchInfoText(): String {
        // With no search words the info stays empty.
        if (searchWords.isEmpty())
            return "";

        val sb = StringBuilder();
        // A keyword is appended only if every search word is a prefix of one of its words. For
        // search words "ber" and "mit" and keyword words "berlin" and "mitte", the keyword
        // matches; "ber" with "xy" does not.
        keywords@ for (keyword in mapDescription.keywords) {
            val kws = TextSearchIndex.searchWords(keyword);
            for (word in searchWords) {
                // Keywords that yield no words are skipped, even though there are search words.
                if (kws.isEmpty())
                    continue@keywords;
                var fnd = false;
                for (k in kws) {
                    if (k.startsWith(word)) {
                        fnd = true;
                        break;
                    }
                }
                if (!fnd)
                    continue@keywords;
            }

            // Matches are joined with ", " in keyword order.
            if (sb.length > 0)
                sb.append(", ");
            sb.append(keyword);
        }
        return sb.toString();
    }
}

/**
 * The pattern rounds to a whole number and appends " km" as literal text, using the default
 * rounding, so 2.5 gives "2 km".
 */
internal val distanceFormatter = DecimalFormat("0 km")
