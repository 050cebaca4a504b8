/*
 * A vertical form for one track: name and description fields with labels and borders, a text with
 * the track's properties, and the elevation profile image, separated by large spaces. setup fills
 * it from a TrackInfo and asks for a profile image at the current width. The image view asks again
 * whenever its laid-out width changes, so the callback also runs after the first layout and on
 * every resize. The fields are public so the owner can read the edits back.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

/**
 * Name and description fields, properties and elevation profile of a user track. The profile image
 * is left to updateProfileImage, which gets the image view and its width in dp.
 */
class UserTrackView(context: Context, val updateProfileImage: (ImageView, Float) -> Unit) : ColumnView(context) {

    /**
     * setBorder with no arguments takes the deprecated overload's defaults, so the padding covers
     * the margin plus the corner radius.
     */
    val nameField: EditText = EditText(context).apply {
        setSingleLine(true)
        textSize = AppStyle.config.mediumTextSize
        setTextColor(AppStyle.config.contentTextColor)
        setBorder()
    }
    val descriptionField: EditText = EditText(context).apply {
        setLines(5)
        textSize = AppStyle.config.mediumTextSize
        setTextColor(AppStyle.config.contentTextColor)
        setBorder()
        // Five lines tall, with text starting at the top left instead of centered vertically.
        gravity = Gravity.TOP or Gravity.LEFT
    }
    private val propertiesTextView: TextView = AppStyle.contentTextView(context, "")
    private val profileImageView: ImageView = object : ImageView(context) {
        // The width last passed to updateProfileImage, and since it starts at 0, a layout at zero
        // width triggers no call.
        var previousWidth = 0
        // Re-render the elevation profile whenever the available width changes
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            val width = right - left
            if (width != previousWidth) {
                previousWidth = width
                // The px width converted to dp. Example: 720px at density 2 passes 360.
                updateProfileImage(this, context.dp(width))
            }
        }
    }

    init {
        // Lets the page move focus off the fields onto this view before it reads them.
        isFocusableInTouchMode = true
        setPaddingDp(
                AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp,
                AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp)

        add(AppViews.labelView(context, R.string.name), HorizontalAlignment.Left)
        // Each field sits in its own FrameLayout, and the column stretches that wrapper.
        add(nameField.wrapped(), HorizontalAlignment.Fill)

        addSpace(AppStyle.config.largeSpaceDp)
        add(AppViews.labelView(context, R.string.description), HorizontalAlignment.Left)
        add(descriptionField.wrapped(), HorizontalAlignment.Fill)

        addSpace(AppStyle.config.largeSpaceDp)
        add(propertiesTextView, HorizontalAlignment.Left)
        addSpace(AppStyle.config.largeSpaceDp)
        add(profileImageView, HorizontalAlignment.Fill)
        addSpace(AppStyle.config.largeSpaceDp)
    }

    fun setup(info: TrackInfo) {
        nameField.setText(info.name)
        descriptionField.setText(info.description)
        propertiesTextView.text = TrackUtil.trackPropertiesDescription(context, info, true)
        // Before the first layout the width is 0, so this call gets 0dp and the real width arrives
        // later from onLayout.
        updateProfileImage(profileImageView, context.dp(profileImageView.width))
    }
}
