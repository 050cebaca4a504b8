/*
 * Shows a content view in a PopupWindow beside an anchor view, choosing a side from where the
 * anchor sits on screen and clamping the position horizontally inside the root view. Once the
 * window has its position, it gets a background drawable whose arrow refers to the anchor, and the
 * screen behind it is dimmed. The window is built on the first placement, sized from the measured
 * content capped by maxWidthDp and maxHeightDp, and then reused. So contentView and the size caps
 * only take effect if they are set before the first show. While the window is showing, an
 * orientation-change subscription runs the placement again after a delay.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Dismissable
import de.ralrolix.androidutilkotlin.OrientationChangeEvent
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.kotlinbase.Event

class Popover(
    val context: Context,
) : Dismissable {
    /**
     * This is read only when the window is created. If it is null, a 16 dp placeholder square is
     * shown instead.
     */
    var contentView: View? = null
    /**
     * Both caps are in dp. They can only shrink the measured size, and they apply only when the
     * window is created.
     */
    var maxWidthDp: Float? = null
    var maxHeightDp: Float? = null
    /**
     * Serves both as the transparent padding around the rounded content and as the offset handed
     * to BackgroundDrawable.
     */
    var offsetDp = mediumSpaceDp
    /**
     * Minimum gap from the root edges. It is used in choosing a side and in the horizontal clamp.
     */
    var paddingDp = mediumSpaceDp
    var onDismiss: () -> Unit = { }
    /**
     * Kept after dismissal, so later shows reuse the same window and its size.
     */
    private var popupWindow: PopupWindow? = null
    private var subscription: Event.Subscription? = null

    constructor(view: View) : this(view.context) {
        contentView = view
    }

    constructor(view: View, widthDp: Float, heightDp: Float) : this(view.context) {
        // Fixes the view's size through its layout params, which popupView later uses when it adds
        // the view.
        view.layoutParams()
            .widthDp(widthDp)
            .heightDp(heightDp)
        contentView = view
    }

    fun show(
        sourceView: View,
        sourceRect: () -> Rect? = { null },
    ) {
        // The sourceRect lambda is called again on every placement, so a later re-placement uses a
        // freshly computed rectangle.
        val block = { showAt(sourceView, sourceRect()) }

        // An earlier show()'s subscription is replaced; the window's dismiss listener ends the
        // current one and then calls onDismiss. A placement still queued at dismissal is dropped.
        subscription?.let(OrientationChangeEvent::unsubscribe)
        subscription =
            OrientationChangeEvent.subscribe {
                // The 200 ms delay runs before placing again. The placement is skipped if the
                // window is no longer showing.
                Handler(Looper.getMainLooper()).postDelayed({ if (popupWindow?.isShowing == true) block() }, 200)
            }

        block()
    }

    private fun showAt(
        sourceView: View,
        sourceRect: Rect? = null,
    ) {
        val offsetPx = context.px(offsetDp)
        val popupWindow = this.popupWindow ?: createPopupWindow()
        val popupWidth = popupWindow.width
        val popupHeight = popupWindow.height
        val rootView = sourceView.rootView ?: return
        val targetRect = sourceRectOnScreen(sourceView, sourceRect)
        val arrowDirection: BackgroundDrawable.ArrowDirection
        val xPos: Int
        val yPos: Int

        when {
            // Cases are tried in order. With a root height of 2000, an anchor whose bottom is at
            // or above 400 always goes below. One whose top is at or below 1600 always goes above.
            // Only otherwise are right, left, below and above tried, each only if the popup fits
            // with padding.
            targetRect.bottom <= rootView.height / 5 -> {
                xPos = getMidX(targetRect) - popupWidth / 2
                yPos = targetRect.bottom
                arrowDirection = BackgroundDrawable.ArrowDirection.top
            }
            targetRect.top >= (rootView.height - (rootView.height / 5)) -> {
                xPos = getMidX(targetRect) - popupWidth / 2
                yPos = targetRect.top - popupHeight
                arrowDirection = BackgroundDrawable.ArrowDirection.bottom
            }
            targetRect.right + popupWidth + context.px(paddingDp) <= rootView.width -> {
                xPos = targetRect.right
                yPos = getMidY(targetRect) - popupHeight / 2
                arrowDirection = BackgroundDrawable.ArrowDirection.left
            }
            targetRect.left - popupWidth - context.px(paddingDp) >= 0 -> {
                xPos = targetRect.left - popupWidth
                yPos = getMidY(targetRect) - popupHeight / 2
                arrowDirection = BackgroundDrawable.ArrowDirection.right
            }
            targetRect.bottom + popupHeight + context.px(paddingDp) <= rootView.height -> {
                xPos = getMidX(targetRect) - popupWidth / 2
                yPos = targetRect.bottom
                arrowDirection = BackgroundDrawable.ArrowDirection.top
            }
            targetRect.top - popupHeight - context.px(paddingDp) >= 0 -> {
                xPos = getMidX(targetRect) - popupWidth / 2
                yPos = targetRect.top - popupHeight
                arrowDirection = BackgroundDrawable.ArrowDirection.bottom
            }
            else -> {
                // If no side fits, the popup is centred on the anchor.
                xPos = getMidX(targetRect) - popupWidth / 2
                yPos = getMidY(targetRect) - popupHeight / 2
                arrowDirection = BackgroundDrawable.ArrowDirection.right
            }
        }

        val maxX = rootView.width - context.px(paddingDp)

        var newXPos = xPos
        // The right edge is clamped first, then the left, so the left edge wins when the popup is
        // wider than the space. For example, with width 1080, padding 24, popup 300 and xPos 900,
        // the right edge 1200 is over 1056, so xPos becomes 756. Only x is clamped; yPos is used
        // as computed.
        if (newXPos + popupWidth > maxX) {
            newXPos = maxX - popupWidth
        }
        if (newXPos < context.px(paddingDp)) {
            newXPos = context.px(paddingDp)
        }

        if (!popupWindow.isShowing) {
            popupWindow.showAtLocation(sourceView, Gravity.TOP or Gravity.LEFT, newXPos, yPos)
        } else {
            // Passing -1 for width and height keeps the window's current size.
            popupWindow.update(newXPos, yPos, -1, -1, true)
            rootView.invalidate()
        }

        // The arrow is placed once the popup's actual screen position is known
        Handler(Looper.getMainLooper()).post {
            val (absXPos, absYPos) = intArrayOf(0, 0).also { popupWindow.contentView.getLocationOnScreen(it) }

            val bgArrowXPos: Int
            val bgArrowYPos: Int

            // For left and right arrows, x is the horizontal distance between the popup's left
            // edge and the anchor's edge, and y is the anchor's middle measured from the popup's
            // top. For top and bottom arrows the roles swap. For example, a top arrow with anchor
            // midX 500 and popup at x 350 gives bgArrowXPos 150.
            when (arrowDirection) {
                BackgroundDrawable.ArrowDirection.left -> {
                    bgArrowXPos = absXPos - targetRect.right
                    bgArrowYPos = getMidY(targetRect) - absYPos
                }
                BackgroundDrawable.ArrowDirection.right -> {
                    bgArrowXPos = targetRect.left - absXPos
                    bgArrowYPos = getMidY(targetRect) - absYPos
                }
                BackgroundDrawable.ArrowDirection.top -> {
                    bgArrowXPos = getMidX(targetRect) - absXPos
                    bgArrowYPos = absYPos - targetRect.bottom
                }
                BackgroundDrawable.ArrowDirection.bottom -> {
                    bgArrowXPos = getMidX(targetRect) - absXPos
                    bgArrowYPos = targetRect.top - absYPos
                }
            }

            // A new background replaces the old one on every placement, including re-placement
            // after rotation.
            popupWindow.contentView.setBackgroundDrawable(
                BackgroundDrawable(
                    arrowDirection,
                    bgArrowXPos,
                    bgArrowYPos,
                    offsetPx,
                ),
            )

            dimBehind(popupWindow)
        }
    }

    override fun dismiss() {
        // Dismissing fires the listener set in createPopupWindow, which unsubscribes and then
        // calls onDismiss.
        popupWindow?.dismiss()
    }

    private fun popupView(contentView: View): View {
        val view =
            RoundedCornerLayout(context, AppStyle.config.smallCornerRadiusDp).apply {
                setBackgroundColor(AppStyle.config.contentBackgroundColor)
                // The content keeps its own layout params when it has them, and otherwise wraps
                // its content.
                addView(contentView, contentView.layoutParams ?: LayoutParamConstants.wrapWrap)
                layoutParams = LayoutParamConstants.fillFill
            }

        return FrameLayout(context).apply {
            addView(view)
            val offset = px(offsetDp)
            // This transparent padding of offsetDp surrounds the rounded content on all sides.
            setPadding(offset, offset, offset, offset)
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = LayoutParamConstants.fillFill
        }
    }

    private fun createPopupWindow(): PopupWindow {
        val contentView =
            this.contentView ?: View(context)
                .apply {
                    setBackgroundColor(AppStyle.config.contentBackgroundColor)
                    ViewLayoutParams(this).widthDp(16f).heightDp(16f)
                }
        val view: View = popupView(contentView)
        val offsetPx = context.px(offsetDp)
        view.setPadding(offsetPx, offsetPx, offsetPx, offsetPx)

        // Measuring with UNSPECIFIED gives the content's natural size, which is then capped.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        var width = view.measuredWidth
        var height = view.measuredHeight

        maxWidthDp?.let {
            val maxWidthPx = context.px(it)
            if (width > maxWidthPx) {
                width = maxWidthPx
            }
        }
        maxHeightDp?.let {
            val maxHeightPx = context.px(it)
            if (height > maxHeightPx) {
                height = maxHeightPx
            }
        }

        return PopupWindow(view, width, height).also {
            this.popupWindow = it
            it.isFocusable = true
            // The dismiss listener below runs however the window gets dismissed.
            it.isOutsideTouchable = true
            it.setOnDismissListener {
                subscription?.let(OrientationChangeEvent::unsubscribe)
                onDismiss()
            }
        }
    }

    private fun sourceRectOnScreen(
        sourceView: View,
        sourceRect: Rect?,
    ): Rect {
        val (xAbs, yAbs) = intArrayOf(0, 0).also { sourceView.getLocationOnScreen(it) }
        // A null sourceRect means the anchor's full bounds. A given rect is taken in the anchor's
        // own coordinates.
        val targetRect = sourceRect ?: Rect(0, 0, sourceView.width, sourceView.height)

        val left = xAbs + targetRect.left
        val top = yAbs + targetRect.top
        val right = left + targetRect.width()
        // Shifts the rect by the anchor's screen position. For example, an anchor at (100, 200)
        // with rect (10, 5, 50, 25) gives (110, 205, 150, 225).
        val bottom = top + targetRect.height()

        return Rect(left, top, right, bottom)
    }
}

/**
 * Integer division, so an odd span rounds down for non-negative coordinates.
 */
internal fun getMidX(rect: Rect): Int = (rect.left + rect.right) / 2

internal fun getMidY(rect: Rect): Int = (rect.top + rect.bottom) / 2

internal fun dimBehind(popupWindow: PopupWindow) {
    val container: View = popupWindow.contentView.rootView
    val context = popupWindow.contentView.context
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // If the popup's root view does not carry window layout params, the method returns without
    // dimming.
    val lp = container.layoutParams as? WindowManager.LayoutParams ?: return
    lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    // Sets the dim flag with 30% dimming and pushes the changed params to the window manager.
    lp.dimAmount = 0.3f
    wm.updateViewLayout(container, lp)
}
