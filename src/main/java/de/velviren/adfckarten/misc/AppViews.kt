/*
 * Gathers the app's shared colors and small view builders so that screens share one look. Each
 * color is either a fixed RGB or ARGB value or is taken from AppStyle.config. Several track and
 * recording colors are aliases of other colors, so changing a base value also changes every color
 * that points to it. Each builder function creates a new view, styles it from AppStyle.config and
 * the page margins, and returns it for the caller to place. Overloads that take a resource id
 * resolve the string through the context and then pass it to the text variant.
 */
package de.velviren.adfckarten.misc

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Colors
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.smallSpaceDp
import de.ralrolix.androidutilkotlin.view.RowButton
import android.content.Context

object AppViews {
    private val redColor = Color.rgb(200, 55, 55)
    private val orangeColor = Color.rgb(216, 113, 62)
    private val greenColor = Color.rgb(110, 155, 74)
    private val pinkColor = Color.rgb(220, 0, 255)

    /**
     * These vals are read once, when the object is first used, so a later change to
     * AppStyle.config does not reach them.
     */
    val downloadColor = AppStyle.config.contentTintColor
    val purchaseColor = redColor

    const val trackStrokeWidthDp = 7f

    /**
     * An alpha of 178 out of 255 keeps the tint's hue but makes the polyline partly transparent.
     */
    val trackPolylineColor = Colors.colorWithAlpha(AppStyle.config.contentTintColor, 178)  // 70%
    val recordedTrackPolylineColor = pinkColor
    val trackStartMarkerColor = greenColor
    val trackEndMarkerColor = purchaseColor
    val trackCurrentMarkerColor = AppStyle.config.contentTintColor

    /**
     * The recording colors reuse the marker colors: record is the end-marker color, which is
     * purchaseColor, and recording is the start-marker color.
     */
    val trackRecordColor = trackEndMarkerColor
    val trackFinishColor = AppStyle.config.contentTintColor
    val trackPauseColor = orangeColor
    val trackRecordingColor = trackStartMarkerColor
    val plannedRouteTrackColor = Colors.colorWithAlpha(AppStyle.config.contentTintColor, 178)  // 70%

    val overlayBackgroundColor = Color.argb(212, 255, 255, 255)     // 83%
    /**
     * Unlike the other colors this is a var, so any code may reassign it at run time. Views built
     * earlier keep the old value.
     */
    var regionPolylineColor = Color.argb(255, 212, 212, 212)

    val yellowBackgroundColor = 0xFFFAEDD4.toInt()

    /**
     * setOnClickListener replaces any listener the button already has, so action runs once per
     * click. Turning focus off keeps the button from taking keyboard focus away from other views.
     */
    fun iconActionButton(context: Context, drawableId: Int, color: Int, action: () -> Unit): ImageButton {
        val button = AppStyle.tintedButton(context, drawableId, color, action)
        button.setOnClickListener { action() }
        button.isFocusable = false
        return button
    }

    /**
     * The scrolled() extension wraps the content in a ScrollView, which then gets the content
     * background.
     */
    fun scrolledContentView(contentView: View): ScrollView {
        val view = contentView.scrolled()
        view.setBackgroundColor(AppStyle.config.contentBackgroundColor)
        return view
    }

    /**
     * Adds a colon to the resolved text, so a string "Name" is shown as "Name:". The 2dp bottom
     * padding separates the label from the view below it.
     */
    fun labelView(context: Context, nameResId: Int): TextView {
        val view = AppStyle.smallContentTextView(context, context.getString(nameResId) + ":")
        view.setTextColor(AppStyle.config.contentTintColor)
        view.setPaddingDp(0F, 0F, 0F, 2F)
        return view
    }

    fun contentColumnView(context: Context): ColumnView {
        val view = ColumnView(context)
        view.setBackgroundColor(AppStyle.config.contentBackgroundColor)
        return view
    }

    /**
     * childView may be null, which gives an empty rounded overlay. A child that is given is added
     * at wrap-content size.
     */
    fun mapOverlayView(context: Context, childView: View?): FrameLayout {
        val layout = RoundedCornerLayout(context, AppStyle.config.smallCornerRadiusDp)
        layout.setBackgroundColor(overlayBackgroundColor)
        if (childView != null) layout.addView(childView, LayoutParamConstants.wrapWrap)
        return layout
    }

    /**
     * The text is aligned to the right edge and centered vertically.
     */
    fun discloseButton(context: Context, text: String?, action: () -> Unit): Button {
        val button = AppStyle.textButton(context, text = text, action = action)
        button.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        return button
    }

    fun discloseButton(context: Context, resId: Int, action: () -> Unit): Button {
        return this.discloseButton(context, context.getString(resId), action)
    }

    /**
     * The caller's action is wrapped in a new lambda, so the row calls it at click time.
     */
    fun discloseRow(context: Context, resId: Int, action: () -> Unit) =
            RowButton(context) {
                this.textResId = resId
                this.action = { action() }
                this.textSize = AppStyle.config.mediumTextSize
            }

    /**
     * The title fills the frame and is padded by the page margin on both sides and by the small
     * space above and below.
     */
    fun sectionHeaderView(context: Context, text: String): FrameLayout {
        val layout = FrameLayout(context)
        layout.addView(AppStyle.subtitleTextView(context, text).apply {
            setPaddingDp(pageMarginDp, smallSpaceDp, pageMarginDp, smallSpaceDp)
        }, LayoutParamConstants.fillFill)
        layout.setBackgroundColor(AppStyle.config.lightBackgroundColor)
        return layout
    }

    fun sectionHeaderView(context: Context, resId: Int): FrameLayout {
        return sectionHeaderView(context, context.getString(resId))
    }

    /**
     * The title has weight 1, so it takes the free width and pushes the icon button to the right
     * end. The button's top and bottom padding is cleared so that it fills the header height,
     * while its side padding stays.
     */
    fun sectionHeaderView(context: Context, textResId: Int, actionIconResId: Int, action: () -> Unit): View {
        return RowView(context).apply {
            setPaddingDp(pageMarginDp, smallSpaceDp, pageMarginDp, smallSpaceDp)
            add(AppStyle.subtitleTextView(context, context.getString(textResId)), VerticalAlignment.Center, 1F)
            add(AppStyle.tintedButton(context, actionIconResId, action).apply {
                setPadding(paddingLeft, 0, paddingRight, 0)
            }, VerticalAlignment.Fill)
            setBackgroundColor(AppStyle.config.lightBackgroundColor)
        }
    }

    /**
     * The header padding overwrites any padding the child view already had.
     */
    fun sectionHeaderView(childView: View): View {
        val layout = FrameLayout(childView.context)
        childView.setPaddingDp(pageMarginDp, smallSpaceDp, pageMarginDp, smallSpaceDp)
        layout.addView(childView, LayoutParamConstants.fillFill)
        layout.setBackgroundColor(AppStyle.config.lightBackgroundColor)
        return layout
    }
}
