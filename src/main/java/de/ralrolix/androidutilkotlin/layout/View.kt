/*
 * Extension helpers for building Android views in code: dp and px conversion, padding, rounded
 * borders that change with view state, alignment gravity, wrapping in frame or scroll containers,
 * and popups placed around an anchor view. Every dp value is turned into px through the context,
 * so results depend on screen density. The wrapping helpers return a new parent that holds the
 * receiver, so the caller must add the returned view, not the receiver, to its layout. The popup
 * helpers read the anchor's window position each time they place the popup, and can place it again
 * when an observable fires.
 */
package de.ralrolix.androidutilkotlin.layout

import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

import androidx.core.view.ViewCompat

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.kotlinbase.Property

fun View.px(dp: Float) = context.px(dp)

fun View.dp(px: Int) = context.dp(px)

fun View.setPaddingDp(left: Float, top: Float, right: Float, bottom: Float) {
	setPadding(px(left), px(top), px(right), px(bottom))
}
/**
 * Insets holds one dp value per side, and each is passed on to the Float overload.
 */
fun View.setPaddingDp(insets: Insets) {
	setPaddingDp(
		left = insets.leftDp,
		top = insets.topDp,
		right = insets.rightDp,
		bottom = insets.bottomDp
	)
}

/**
 * Gives the view a background whose border changes color with the pressed, enabled and disabled
 * states, and pads the content to sit inside the border. All states share one margin, corner
 * radius and background color, and only the border color differs.
 */
@Deprecated("Use View.setBorder(spec: BorderSpec)")
fun View.setBorder(
	cornerRadiusDp: Float = 3f,
	marginDp: RectF = RectF(1f, 1f, 1f, 1f),
	innerPaddingDp: RectF = RectF(),
	enabledColor: Int = AppStyle.config.viewBorderColorEnabled,
	disabledColor: Int = AppStyle.config.viewBorderColorDisabled,
	pressedColor: Int = AppStyle.config.pressedColor,
	backgroundColor: Int = Color.TRANSPARENT
) {
	// Converted once and used both for the drawables and for the padding sum below.
	val cornerRadiusPx = px(cornerRadiusDp)
	// Builds one border drawable for a given color, converting the margin sides to px each time it
	// is called.
	val toDrawable = { color: Int ->
		ShapeDrawable(
			RoundRectBorderShape(
				RectF(
					px(marginDp.left).toFloat(),
					px(marginDp.top).toFloat(),
					px(marginDp.right).toFloat(),
					px(marginDp.bottom).toFloat()
				),
				cornerRadiusPx.toFloat(),
				px(1f).toFloat(),
				backgroundColor = backgroundColor,
				color
			)
		)
	}

	// StateListDrawable uses the first entry whose states match, so pressed must come before
	// enabled, or an enabled view being pressed would show the enabled color.
	ViewCompat.setBackground(this, StateListDrawable().apply {
		addState(intArrayOf(android.R.attr.state_pressed), toDrawable(pressedColor))
		addState(intArrayOf(android.R.attr.state_enabled), toDrawable(enabledColor))
		// A negative attribute matches when the state is absent, so this entry covers disabled
		// views.
		addState(intArrayOf(-android.R.attr.state_enabled), toDrawable(disabledColor))
	})

	// Content is inset by margin plus corner radius plus inner padding, which keeps it clear of
	// the rounded corners. For example, at density 2 with a 1dp margin, 3dp radius and no inner
	// padding, the inset is 2 + 6 + 0 = 8px.
	setPadding(
		px(marginDp.left) + cornerRadiusPx + px(innerPaddingDp.left),
		px(marginDp.top) + cornerRadiusPx + px(innerPaddingDp.top),
		px(marginDp.right) + cornerRadiusPx + px(innerPaddingDp.right),
		cornerRadiusPx + px(marginDp.bottom) + px(innerPaddingDp.bottom)
	)
}

/**
 * Same border and padding layout as the deprecated overload, except that each state also gets its
 * own background color from spec.
 */
fun View.setBorder(spec: BorderSpec) {
	val cornerRadiusPx = px(spec.cornerRadiusDp)
	val toDrawable = { color: Int, bgColor: Int ->
		ShapeDrawable(
			RoundRectBorderShape(
				RectF(
					px(spec.marginDp.left).toFloat(),
					px(spec.marginDp.top).toFloat(),
					px(spec.marginDp.right).toFloat(),
					px(spec.marginDp.bottom).toFloat()
				),
				cornerRadiusPx.toFloat(),
				px(1f).toFloat(),
				backgroundColor = bgColor,
				color
			)
		)
	}

	// Pressed is listed before enabled because the first matching state wins.
	ViewCompat.setBackground(this, StateListDrawable().apply {
		addState(
			intArrayOf(android.R.attr.state_pressed),
			toDrawable(spec.pressedColor, spec.pressedBackgroundColor)
		)
		addState(
			intArrayOf(android.R.attr.state_enabled),
			toDrawable(spec.enabledColor, spec.enabledBackgroundColor)
		)
		addState(
			intArrayOf(-android.R.attr.state_enabled),
			toDrawable(spec.disabledColor, spec.disabledBackgroundColor)
		)
	})

	// setPadding replaces any padding set earlier on the view, so padding applied before this call
	// is lost.
	setPadding(
		px(spec.marginDp.left) + cornerRadiusPx + px(spec.innerPaddingDp.left),
		px(spec.marginDp.top) + cornerRadiusPx + px(spec.innerPaddingDp.top),
		px(spec.marginDp.right) + cornerRadiusPx + px(spec.innerPaddingDp.right),
		cornerRadiusPx + px(spec.marginDp.bottom) + px(spec.innerPaddingDp.bottom)
	)
}

/**
 * Puts the view into a FrameLayout that carries the border, then wraps that frame once more, so
 * the returned view is two levels above the receiver. Enabled and disabled use the same color, and
 * pressed keeps its default. Inner padding is empty, so with the 5dp margin and 3dp radius the
 * content is inset by 8dp on each side.
 */
fun View.withBorder(
	cornerRadiusDp: Float = 3f,
	marginDp: RectF = RectF(5f, 5f, 5f, 5f),
	color: Int = AppStyle.config.viewBorderColorEnabled,
	backgroundColor: Int = Color.TRANSPARENT
): View =
	FrameLayout(context)
		.also {
			it.addView(this, LayoutParamConstants.fillFill)
			it.setBorder(
				cornerRadiusDp,
				marginDp,
				innerPaddingDp = RectF(),
				enabledColor = color,
				disabledColor = color,
				backgroundColor = backgroundColor
			)
		}.wrapped()

/**
 * ORs one horizontal and one vertical gravity flag together, and both when expressions cover every
 * enum value.
 */
private fun gravity(h: HorizontalAlignment, v: VerticalAlignment): Int {
	return when (h) {
		// START and END follow the layout direction, so Left and Right mirror in RTL.
		HorizontalAlignment.Left -> Gravity.START
		HorizontalAlignment.Center -> Gravity.CENTER_HORIZONTAL
		HorizontalAlignment.Right -> Gravity.END
		HorizontalAlignment.Fill -> Gravity.FILL_HORIZONTAL
	} or when (v) {
		VerticalAlignment.Top -> Gravity.TOP
		VerticalAlignment.Center -> Gravity.CENTER_VERTICAL
		VerticalAlignment.Bottom -> Gravity.BOTTOM
		VerticalAlignment.Fill -> Gravity.FILL_VERTICAL
	}
}

/**
 * This sets the LinearLayout's own gravity, which places all of its children as a group.
 */
fun LinearLayout.setContentAlignment(h: HorizontalAlignment, v: VerticalAlignment) {
	gravity = gravity(h, v)
}

/**
 * Shows popupView at the given dp size: below this view when its bottom lies in the top fifth of
 * the root view, above it when its top lies in the bottom fifth, and otherwise beside it. The
 * popup is focusable and can be dismissed by touching outside.
 */
fun View.showPopup(
	popupView: View,
	widthDp: Float,
	heightDp: Float,
	onRotationObservable: Property<Unit>? = null,
	onDismiss: () -> Unit = {},
	offsetDp: Float = 12f,
	paddingDp: Float = 8f
): PopupWindow {
	val widthPx = px(widthDp)
	val heightPx = px(heightDp)
	val popupWindow = PopupWindow(popupView, widthPx, heightPx)
	popupWindow.isFocusable = true
	popupWindow.isOutsideTouchable = true
	popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
	// Without a root view there is no size to place against, so the popup is returned without
	// being shown.
	if (rootView == null) {
		return popupWindow
	}
	// Example with a root 1000px high: a view whose bottom is at 150 gets the popup below it, and
	// one whose top is at 850 gets it above. Any other view gets the popup at its vertical center,
	// to the right if that fits, else to the left, else centered over the view.
	val show = {
		val location = IntArray(2) { 0 }
		getLocationInWindow(location)
		val centeredX = location[0] + width / 2 - widthPx / 2
		val centeredY = location[1] + height / 2 - heightPx / 2
		var x: Int
		var y: Int
		if (location[1] + height <= rootView.height / 5) { // lower project
			x = centeredX
			y = location[1] + height + px(offsetDp)
		} else if (location[1] >= rootView.height - rootView.height / 5) { // upper project
			x = centeredX
			y = location[1] - heightPx - px(offsetDp)
		} else {
			y = centeredY
			// A side is chosen only if the offset, the popup width and the padding all fit between
			// the view and that edge of the root.
			x =
				if (location[0] + width + px(offsetDp) + widthPx + px(paddingDp) <= rootView.width) { // right project
					location[0] + width + px(offsetDp)
				} else if (location[0] - px(offsetDp) - widthPx - px(paddingDp) >= 0) { // left project
					location[0] - widthPx - px(offsetDp)
				} else { // center on view
					location[0] + width / 2 - widthPx / 2
				}
		}
		if (x + widthPx > rootView.width - px(paddingDp)) {
			// Only x is kept inside the padding, and the right edge is checked first. Example:
			// root 1080px wide, popup 400px, padding 16px, so x 800 becomes 664. A popup wider
			// than the root minus twice the padding ends up at the left padding.
			x = rootView.width - px(paddingDp) - widthPx
		}
		if (x < px(paddingDp)) {
			x = px(paddingDp)
		}
		if (popupWindow.isShowing) {
			// A width and height of -1 keep the popup's current size, and force applies the new
			// position.
			popupWindow.update(x, y, -1, -1, true)
			rootView.invalidate()
		} else {
			// TOP or LEFT gravity makes x and y offsets from the window's top-left corner,
			// matching getLocationInWindow.
			popupWindow.showAtLocation(this, Gravity.TOP or Gravity.LEFT, x, y)
		}
	}
	// The first placement happens at once; only later placements triggered by the observable are
	// delayed.
	show()
	// show reads the view's position at the time it runs, so it is posted to the main thread with
	// a 200 ms delay.
	val token = onRotationObservable?.addObserver {
		Handler(Looper.getMainLooper()).postDelayed({
			if (popupWindow.isShowing) show()
		}, 200)
	}
	// The rotation observer is removed on dismiss, and a placement still queued then is dropped,
	// so a dismissed popup is never repositioned.
	popupWindow.setOnDismissListener {
		// token is null when no observable was given, and then nothing is removed.
		token?.let { onRotationObservable?.removeObserver(it) }
		onDismiss()
	}
	return popupWindow
}

/**
 * Wraps contentView in a rounded layout with the content background and sizes the popup to that
 * layout's natural size.
 */
fun View.showPopup(
	contentView: View,
	onRotationObservable: Property<Unit>? = null,
	onDismiss: () -> Unit = {},
	offsetDp: Float = 12f,
	paddingDp: Float = 8f
): PopupWindow {
	val layout =
		RoundedCornerLayout(context, AppStyle.config.smallCornerRadiusDp)
			.also { it.setBackgroundColor(AppStyle.config.contentBackgroundColor) }
			.also { it.addView(contentView, LayoutParamConstants.wrapWrap) }
	// Measuring with UNSPECIFIED gives the content's natural size. That size is turned into dp
	// because the other overload converts it back to px.
	layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
	// Example: a layout 300px wide at density 2 gives 150dp, which the other overload turns back
	// into 300px.
	val widthDp = context.dp(layout.measuredWidth)
	val heightDp = context.dp(layout.measuredHeight)
	return showPopup(layout, widthDp, heightDp, onRotationObservable, onDismiss, offsetDp, paddingDp)
}

/**
 * The receiver fills the new FrameLayout, and it must have no parent yet, or addView throws.
 */
fun View.wrapped(): FrameLayout =
	FrameLayout(context).also {
		it.addView(this, LayoutParamConstants.fillFill)
	}

fun View.withMarginDp(left: Float, top: Float, right: Float, bottom: Float): FrameLayout =
	apply {
		// The margin is made from padding on the view itself, which replaces any padding it
		// already had.
		setPaddingDp(left, top, right, bottom)
	}.wrapped()

/**
 * Returns the receiver as its own type, so calls can be chained.
 */
fun <T : View> T.withPaddingDp(left: Float, top: Float, right: Float, bottom: Float) = apply {
	setPaddingDp(left, top, right, bottom)
}

fun <T : View> T.withLRPadding() = apply {
	// Only the left and right padding are set; the top and bottom padding are kept.
	setPadding(px(pageMarginDp), paddingTop, px(pageMarginDp), paddingBottom)
}

/**
 * Always wraps the view; scrolledVerticallyIfNecessary wraps only when the view is too tall.
 */
fun View.scrolled(): ScrollView =
	ScrollView(context).also { scrollView ->
		scrollView.addView(this)
	}

/**
 * Returns either the view itself or a ScrollView holding it, and the caller must add whichever is
 * returned. Example at density 2 with maxHeightDp 200: a view measuring 500px tall is wrapped,
 * while one measuring 300px is returned as it is.
 */
fun View.scrolledVerticallyIfNecessary(widthDp: Float, maxHeightDp: Float): View {
	val widthPx = px(widthDp)
	val maxHeightPx = px(maxHeightDp)
	// The view is measured at its exact width with unbounded height. It is wrapped in a ScrollView
	// capped at maxHeightDp only when it is taller than that.
	measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
	layoutParams().widthDp(widthDp).wrapHeight()
	return if (measuredHeight > maxHeightPx) {
		scrolled().also { it.layoutParams().heightDp(maxHeightDp) }
	} else {
		this
	}
}

/**
 * childCount is read once before the loop, and the block sees the children in index order.
 */
inline fun ViewGroup.forEachChild(block: (View) -> Unit) {
	val n = this.childCount
	for (i in 0 until n) {
		val child = this.getChildAt(i)
		block(child)
	}
}

/**
 * GONE frees the view's layout space.
 */
fun View.setVisibleOrGone(f: Boolean) {
	visibility = if (f) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE keeps the view's layout space while hiding it.
 */
fun View.setVisible(f: Boolean) {
	visibility = if (f) View.VISIBLE else View.INVISIBLE
}

/**
 * Replaces the view in the container with a new one.
 *
 * */
fun ViewGroup.updateContainerView(childView: View?, layoutParams: ViewGroup.LayoutParams = LayoutParamConstants.fillFill) {
	// If the view is already the only child, nothing changes, and layoutParams is ignored.
	if (childView != null && childCount == 1 && getChildAt(0) == childView) {
		return
	}
	// A null childView only clears the container.
	removeAllViews()
	if (childView != null) {
		addView(childView, layoutParams)
	}
}

/**
 * withIndex pairs each index with the range value, and since the range starts at 0 the two are
 * always equal.
 */
fun ViewGroup.generateViewIds() {
	for ((id, i) in (0 until childCount).withIndex()) {
		// Child i gets id 1000 + i.
		getChildAt(i).id = 1000 + id
	}
}


/**
 * Does nothing when there is no parent or the parent is not a ViewGroup.
 */
fun View.removeFromParent() {
	(parent as? ViewGroup)?.removeView(this)
}

/**
 * Sums only left positions, with no scroll offsets. Example: a view at left 10 inside a parent at
 * left 20, whose own parent is other, gives 30.
 */
fun View.getLeftRelativeTo(other: ViewParent): Int {

	var currentChild: View = this
	var offset = left

	// Left offsets are summed up to, but not including, other. The walk also stops when a parent
	// is not a View, giving the offset to the topmost view.
	while (currentChild.parent != other && currentChild.parent is View) {
		currentChild = currentChild.parent as View
		offset += currentChild.left
	}
	return offset
}
