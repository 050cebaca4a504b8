/*
 * Builds styled Android views from one shared, mutable style configuration, AppStyle.config. Each
 * factory copies the config values it needs (tint, disabled and pressed colors, text sizes,
 * spacing) into the new view when it is built, so a later change to config does not restyle views
 * that already exist. Button and text view factories called without an explicit color set a
 * default first and, when style() returns a value, replace the color with that style's tint or
 * foreground color, either at once if the view is already attached or through doOnAttach. The
 * top-level spacing values and the touch-area helpers read config each time they are used.
 */
package de.ralrolix.androidutilkotlin

import android.view.View
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import de.ralrolix.androidutilkotlin.layout.BorderSpec
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.view.style
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import kotlin.math.max

/**
 * These getters read AppStyle.config on every access, so they follow a config that was replaced
 * later.
 */
val tinySpaceDp get() = AppStyle.config.tinySpaceDp
val smallSpaceDp get() = AppStyle.config.smallSpaceDp
val mediumSpaceDp get() = AppStyle.config.mediumSpaceDp
val largeSpaceDp get() = AppStyle.config.largeSpaceDp
val pageMarginDp get() = AppStyle.config.pageMarginDp

/**
 * Horizontal padding uses the page margin and vertical padding uses the small space; apply returns
 * the view itself so calls can be chained.
 */
fun View.withCellPadding() = apply {
    setPaddingDp(pageMarginDp, smallSpaceDp, pageMarginDp, smallSpaceDp)
}

/**
 * Grows padding so the view measures at least the configured minimum touch size in each direction
 * and spreads the extra evenly on both sides. For example, if px gives 96 and the measured height
 * is 40, top and bottom each gain 28. A side already large enough gains nothing. Padding is added
 * to what is there, so calling this twice adds padding twice.
 */
fun View.ensureLargeEnoughTouchArea() {
    val touchAreaSize = context.px(AppStyle.config.minimumTouchAreaSizeDp)
    // Measure specs of 0 are UNSPECIFIED, so the view reports the size its content wants rather
    // than a size set by a parent.
    measure(0, 0)
    // Integer division drops an odd leftover pixel, so the result can fall one pixel short of the
    // target.
    val extraVertical =
        if (measuredHeight < touchAreaSize) (touchAreaSize - measuredHeight) / 2 else 0
    val extraHorizontal = if (measuredWidth < touchAreaSize) (touchAreaSize - measuredWidth) / 2 else 0
    setPadding(
        paddingLeft + extraHorizontal,
        paddingTop + extraVertical,
        paddingRight + extraHorizontal,
        paddingBottom + extraVertical
    )
}

/**
 * Shared style state and view factories; every factory reads the config that is current when it is
 * called.
 */
object AppStyle {
    /**
     * The setter replaces the whole Config and then calls apply(); changing one field on the
     * existing object does not go through this setter.
     */
    var config: Config = Config()
        set(value) {
            field = value
            apply()
        }

    /**
     * Builds a light-grey toolbar with black text and uses tintColor for both toolbar and content;
     * every other field keeps the Config default. The result still has to be assigned to config to
     * take effect.
     */
    fun lightToolbarConfig(tintColor: Int): Config {
        val config = Config()
        config.toolbarBgColor = Color.argb(0xff, 0xf8, 0xf8, 0xf8)
        config.toolbarTintColor = tintColor
        config.toolbarDisabledTintColor = Color.LTGRAY
        config.contentTintColor = tintColor
        config.toolbarBorderColor = Color.rgb(0xb2, 0xb2, 0xb2)
        config.toolbarTextColor = Color.BLACK

        return config
    }

    /**
     * Builds a Config from the four given colors and derives the toolbar text color from the
     * toolbar background.
     */
    fun config(
        contentTintColor: Int,
        contentBgColor: Int,
        toolbarBgColor: Int,
        toolbarTintColor: Int,
    ): Config {
        val config = Config()
        config.toolbarBgColor = toolbarBgColor
        config.toolbarTintColor = toolbarTintColor
        // Black text on a bright toolbar and white on a dark one; for example, Color.WHITE has
        // luminance 1.0 and gets black text.
        config.toolbarTextColor = if (Colors.isBrightColor(toolbarBgColor)) Color.BLACK else Color.WHITE

        config.toolbarDisabledTintColor = Color.LTGRAY
        config.contentTintColor = contentTintColor
        config.contentBackgroundColor = contentBgColor
        config.toolbarBorderColor = Color.rgb(0xb2, 0xb2, 0xb2)

        return config
    }

    /**
     * Each state set here is paired with the color at the same index in colors below.
     * ColorStateList uses the first entry whose states match the view, so the order of entries
     * decides which color is shown.
     */
    fun toolbarColorStateList(): ColorStateList {
        val states =
            arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
            )
        val colors =
            intArrayOf(
                config.toolbarTintColor,
                config.toolbarDisabledTintColor,
                config.pressedColor,
            )
        return ColorStateList(states, colors)
    }

    /**
     * Same layout as toolbarColorStateList, but uses the content tint and content disabled colors.
     */
    fun contentColorStateList(): ColorStateList {
        val states =
            arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
            )
        val colors =
            intArrayOf(
                config.contentTintColor,
                config.contentDisabledTintColor,
                config.pressedColor,
            )
        return ColorStateList(states, colors)
    }

    /**
     * Builds a transparent ImageButton whose image is drawableId tinted per state, padded up to
     * the minimum touch size, and that runs action on click. A non-null color fixes the enabled
     * tint. With null the content tint is used first and is then replaced by the style's tintColor
     * when style() returns one.
     */
    fun tintedButton(
        context: Context,
        drawableId: Int,
        @ColorInt color: Int? = null,
        action: () -> Unit,
    ): ImageButton {
        val button = ImageButton(context)
        val drawable = context.resources.getDrawable(drawableId)

        // setup the button image with the specified drawable and correct colors (tintColor, disabled, and pressed)
        val tintedImage = StateListDrawable()
        // A StateListDrawable uses the first state that matches, so pressed comes first and a
        // pressed button shows gray even though it is also enabled.
        tintedImage.addState(
            intArrayOf(android.R.attr.state_pressed),
            drawable.withTintColor(Color.GRAY)
        )
        tintedImage.addState(
            intArrayOf(-android.R.attr.state_enabled),
            drawable.withTintColor(config.contentDisabledTintColor)
        )
        tintedImage.addState(
            intArrayOf(android.R.attr.state_enabled),
            drawable.withTintColor(color ?: config.contentTintColor) // use default color if not specified
        )
        button.setImageDrawable(tintedImage)

        // try to make the button large enough to provide more easily touchable area
        button.setBackgroundColor(Color.TRANSPARENT)
        // Same centering as ensureLargeEnoughTouchArea, but based on the drawable's intrinsic
        // size; for example, if px gives 96 and the drawable is 48 wide, padx is 24. max keeps the
        // padding at zero when the drawable is larger than the target.
        val padx = max(0, (context.px(config.minimumTouchAreaSizeDp) - drawable.intrinsicWidth) / 2)
        val pady = max(0, (context.px(config.minimumTouchAreaSizeDp) - drawable.intrinsicHeight) / 2)
        button.setPadding(padx, pady, padx, pady)
        button.adjustViewBounds = true

        button.setOnClickListener {
            action.invoke()
        }

        // if necessary, later correct the tint color
        if (color == null) {
            // Runs right away when the button is already in a window; otherwise it waits for the
            // first attach.
            if (ViewCompat.isAttachedToWindow(button)) {
                button.style()?.apply {
                    val correct = tintColor
                    // A new drawable is loaded here so the image built earlier is not tinted a
                    // second time.
                    val drawableCorrect = context.resources.getDrawable(drawableId)
                    val tintedImageCorrect = StateListDrawable()
                    tintedImageCorrect.addState(
                        intArrayOf(android.R.attr.state_pressed),
                        drawableCorrect.withTintColor(Color.GRAY)
                    )
                    tintedImageCorrect.addState(
                        intArrayOf(-android.R.attr.state_enabled),
                        drawableCorrect.withTintColor(config.contentDisabledTintColor)
                    )
                    tintedImageCorrect.addState(
                        intArrayOf(android.R.attr.state_enabled),
                        drawableCorrect.withTintColor(correct)
                    )
                    button.setImageDrawable(tintedImageCorrect)
                }
            } else {
                button.doOnAttach {
                    it.style()?.apply {
                        val correct = tintColor
                        val drawableCorrect = context.resources.getDrawable(drawableId)
                        val tintedImageCorrect = StateListDrawable()
                        tintedImageCorrect.addState(
                            intArrayOf(android.R.attr.state_pressed),
                            drawableCorrect.withTintColor(Color.GRAY)
                        )
                        tintedImageCorrect.addState(
                            intArrayOf(-android.R.attr.state_enabled),
                            drawableCorrect.withTintColor(config.contentDisabledTintColor)
                        )
                        tintedImageCorrect.addState(
                            intArrayOf(android.R.attr.state_enabled),
                            drawableCorrect.withTintColor(correct)
                        )
                        button.setImageDrawable(tintedImageCorrect)
                    }
                }
            }
        }

        return button
    }

    fun tintedButton(
        context: Context,
        drawableId: Int,
        action: () -> Unit,
    ): ImageButton {
        // Passes the current content tint as an explicit color, so the style correction in the
        // main overload does not run for buttons made here.
        return tintedButton(context, drawableId, config.contentTintColor, action)
    }

    fun backButton(
        context: Context,
        action: () -> Unit,
    ): ImageButton {
        // Uses the toolbar text color so the back arrow matches the toolbar title.
        return tintedButton(context, R.drawable.back, config.toolbarTextColor, action)
    }

    /**
     * Builds a centered text Button whose text color and background tint share one list: gray when
     * pressed, color or the content tint when enabled, and the disabled tint otherwise.
     * defStyleAttr 0 means no default button style from the theme is applied.
     */
    fun textButton(
        context: Context,
        text: String?,
        @ColorInt color: Int? = null,
        action: () -> Unit,
    ): Button = Button(context, null, 0).apply {

        // A null text leaves the button with no text.
        if (text != null) setText(text)
        gravity = Gravity.CENTER
        setTextSize(config.buttonTextSize)

        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
            Color.GRAY,
            color ?: config.contentTintColor,
            config.contentDisabledTintColor
        )
        val textColorStatelist = ColorStateList(states, colors)
        setTextColor(textColorStatelist)

        // The minimums are cleared before ensureLargeEnoughTouchArea measures, so the touch
        // padding depends on the text size rather than the platform's minimum button size.
        minWidth = 0
        minHeight = 0
        ensureLargeEnoughTouchArea()

        // The background tint reuses the text color list.
        ViewCompat.setBackgroundTintList(this@apply, textColorStatelist)

        setOnClickListener { action.invoke() }

        // As in tintedButton, with no color given the text color later follows the style's
        // tintColor. The background tint set above keeps the content tint.
        if (color == null) {
            if (ViewCompat.isAttachedToWindow(this)) {
                style()?.apply {
                    setTextColor(
                        ColorStateList(
                            arrayOf(
                                intArrayOf(android.R.attr.state_pressed),
                                intArrayOf(android.R.attr.state_enabled),
                                intArrayOf(-android.R.attr.state_enabled)
                            ),
                            intArrayOf(
                                Color.GRAY,
                                tintColor,
                                config.contentDisabledTintColor
                            )
                        )
                    )
                }
            } else {
                doOnAttach {
                    it.style()?.apply {
                        setTextColor(
                            ColorStateList(
                                arrayOf(
                                    intArrayOf(android.R.attr.state_pressed),
                                    intArrayOf(android.R.attr.state_enabled),
                                    intArrayOf(-android.R.attr.state_enabled)
                                ),
                                intArrayOf(
                                    Color.GRAY,
                                    tintColor,
                                    config.contentDisabledTintColor
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    fun textButton(
        context: Context,
        @StringRes textId: Int,
        @ColorInt color: Int? = null,
        action: () -> Unit,
    ): Button = textButton(context, context.getString(textId), color, action)

    // text view

    private
    /**
     * Base for every text view factory below: sets the text and the content text color, and later
     * takes the style's foreground color when style() returns one. Callers then adjust only the
     * size and typeface.
     */
    fun textView(context: Context, text: CharSequence): TextView {
        val view = TextView(context)
        view.text = text

        // set default text color

        view.setTextColor(config.contentTextColor)

        // The attached branch and the doOnAttach branch apply the same foreground color; which one
        // runs depends only on whether the view is in a window yet.
        if (ViewCompat.isAttachedToWindow(view)) {
            view.style()?.apply { view.setTextColor(foregroundColor) }
        } else {
            view.doOnAttach {
                it.style()?.apply { view.setTextColor(foregroundColor) }
            }
        }

        return view
    }

    /**
     * Bold, medium size, on the section header background, with 16/4 horizontal and vertical
     * padding passed to setPaddingDp.
     */
    fun listSectionHeader(context: Context, text: String): TextView = textView(context, text).apply {

        setTypeface(null, Typeface.BOLD)
        setTextSize(config.mediumTextSize)
        setBackgroundColor(config.listSectionHeaderBackgroundColor)
        setPaddingDp(16f, 4f, 16f, 4f)
    }

    /**
     * The title factories differ only in text size (very large, large, medium) and are all bold.
     */
    fun largeTitleTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.veryLargeTextSize)
        view.setTypeface(null, Typeface.BOLD)
        return view
    }

    fun largeTitleTextView(context: Context, @StringRes resId: Int): TextView =
        largeTitleTextView(context, context.getString(resId))

    fun titleTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.largeTextSize)
        view.setTypeface(null, Typeface.BOLD)
        return view
    }

    fun titleTextView(context: Context, @StringRes resId: Int): TextView =
        titleTextView(context, context.getString(resId))

    fun subtitleTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.mediumTextSize)
        view.setTypeface(null, Typeface.BOLD)
        return view
    }

    fun subtitleTextView(context: Context, @StringRes resId: Int): TextView =
        subtitleTextView(context, context.getString(resId))

    /**
     * The list item and content factories keep the normal typeface unless the name says title;
     * only the text size varies.
     */
    fun listItemTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.mediumTextSize)
        return view
    }

    fun listItemTitleView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.mediumTextSize)
        view.setTypeface(null, Typeface.BOLD)
        return view
    }

    fun listItemDescriptionView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.smallTextSize)
        return view
    }

    fun contentTextView(context: Context, text: CharSequence): TextView {
        val view = textView(context, text)
        view.setTextSize(config.mediumTextSize)
        return view
    }

    fun contentTextView(context: Context, @StringRes resId: Int): TextView =
        contentTextView(context, context.getString(resId))

    fun smallContentTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.smallTextSize)
        return view
    }

    fun smallContentTextView(context: Context, @StringRes resId: Int): TextView =
        smallContentTextView(context, context.resources.getString(resId))

    fun verySmallContentTextView(context: Context, text: String): TextView {
        val view = textView(context, text)
        view.setTextSize(config.tinyTextSize)
        return view
    }

    /**
     * Keeps the check box and property in step in both directions. The binding registered with
     * bindings updates isChecked from the property, and the listener writes every user change back
     * to property.value.
     */
    fun checkBox(
        context: Context,
        text: String,
        property: Property<Boolean>,
        bindings: Bindings,
    ) = CheckBox(context).apply {
        setText(text)
        bindings.add(property, { isChecked = it })
        // Setting isChecked from the binding also fires this listener, which writes the same value
        // back to the property.
        setOnCheckedChangeListener { _, checked -> property.value = checked }
    }

    fun searchTextField(
        context: Context,
        hint: String,
        bordered: Boolean,
    ): EditText = EditText(context).apply {
        setSingleLine(true)
        setHint(hint)
        // The search icon is tinted gray and put at the start of the field.
        val searchDrawable = context.resources.getDrawable(R.drawable.search)
        val tinted = searchDrawable.withTintColor(Color.GRAY)
        val imageSize = this.px(16f)
        // setCompoundDrawables draws the drawable using its current bounds, so the bounds must be
        // set first; here they form a square whose side is px(16f).
        tinted.setBounds(Rect(0, 0, imageSize, imageSize))
        setCompoundDrawables(tinted, null, null, null)
        compoundDrawablePadding = this.px(4f)

        // Without a border the border color is transparent, so the medium-space margin and
        // background from BorderSpec still apply.
        val borderColor = if (bordered) Color.GRAY else Color.TRANSPARENT
        setBorder(BorderSpec {
            marginDp = RectF(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp)
            enabledColor = borderColor
            disabledColor = config.contentDisabledTintColor
            enabledBackgroundColor = config.contentBackgroundColor
            disabledBackgroundColor = config.contentBackgroundColor
            pressedBackgroundColor = config.contentBackgroundColor
        })

        // Called last so the measured size includes the icon and border settings made above.
        ensureLargeEnoughTouchArea()
    }

    fun spinner(context: Context): ProgressBar {
        val spinner = ProgressBar(context)
        // SRC_ATOP paints the tint only over the drawable's own opaque pixels, so the spinner's
        // shape stays the same and only its color changes.
        spinner.indeterminateDrawable.setColorFilter(
            PorterDuffColorFilter(
                config.contentTintColor,
                PorterDuff.Mode.SRC_ATOP
            )
        )
        return spinner
    }

    /**
     * Diagonal linear gradient from top-left to bottom-right.
     */
    fun gradientBackgroundDrawable(): GradientDrawable {
        val gradient = GradientDrawable()
        // blendARGB with ratio 0.9 gives 90% background and 10% tint, so the gradient starts as a
        // faint tint of the background and ends at the plain background color.
        gradient.colors = intArrayOf(
            ColorUtils.blendARGB(config.contentTintColor, config.contentBackgroundColor, 0.9f),
            config.contentBackgroundColor
        )
        gradient.orientation = GradientDrawable.Orientation.TL_BR
        gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
        gradient.shape = GradientDrawable.RECTANGLE
        return gradient
    }

    private fun apply() {
    }

    /**
     * Default style values. Fields ending in Dp and the text sizes are plain floats passed to the
     * dp-based helpers and setTextSize; the color fields are ARGB ints.
     */
    class Config {
        var toolbarTintColor = Color.WHITE
        var toolbarDisabledTintColor = Color.GRAY
        var toolbarTextColor = Color.WHITE
        var toolbarBgColor = Color.rgb(0x26, 0x32, 0x37)
        /**
         * Copied from toolbarBgColor when the Config is built, so changing toolbarBgColor later
         * does not change the border.
         */
        var toolbarBorderColor = toolbarBgColor
        var toolbarHeightDp = 48f
        var minimumTouchAreaSizeDp = 48f
        var toolbarTitleTextSize = 20f

        var contentBackgroundColor = Color.WHITE
        var contentTextColor = Color.BLACK
        var contentLightTextColor = Color.GRAY
        var contentTintColor = Color.rgb(0x15, 0x95, 0x88)
        var contentDisabledTintColor = Color.LTGRAY

        var glassPaneColor = Color.argb(0xd4, 0xff, 0xff, 0xff)

        var veryLargeTextSize = 30f
        var largeTextSize = 22f
        var mediumLargeTextSize = 19f
        var mediumTextSize = 16f
        var smallTextSize = 12f
        var tinyTextSize = 10f
        var buttonTextSize = 16f
        var rowButtonTextSize = 19f

        var lightBackgroundColor: Int = Color.rgb(0xf0, 0xf0, 0xf0)
        /**
         * Copied once at construction, so later changes to lightBackgroundColor do not reach it.
         */
        var listSectionHeaderBackgroundColor: Int = lightBackgroundColor

        private val orangeColor = Color.rgb(0xd8, 0x71, 0x3e)
        var positiveColor: Int = Color.rgb(0x6e, 0x9b, 0x4a)
        var negativeColor: Int = Color.rgb(0xc8, 0x37, 0x37)
        /**
         * A val copied from negativeColor at construction, so it keeps the default red even if
         * negativeColor is changed later.
         */
        val importantColor: Int = negativeColor
        var warningColor: Int = orangeColor

        var pressedColor = Color.DKGRAY

        var viewBorderColorEnabled = Color.GRAY
        var viewBorderColorDisabled = Color.LTGRAY
        /**
         * Copied from contentLightTextColor at construction only.
         */
        var separatorColor = contentLightTextColor

        var pageMarginDp = 16f
        var largeSpaceDp = 16f
        var mediumSpaceDp = 8f
        var smallSpaceDp = 4f
        var tinySpaceDp = 2f
        var listRowTopBottomMargin = 8f

        var smallCornerRadiusDp: Float = 4f

        var tabletMinimumSizeDp = 700f

        var tabletDefaultMinimumSheetWidth: Float = 320f
    }
}
