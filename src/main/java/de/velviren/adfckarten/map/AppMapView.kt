/*
 * Extends the osmdroid MapView so that dispatchTouchEvent fires the callbacks before MapView
 * handles the same event, leaving panning and zooming unchanged. Each callback is a single field
 * that its setter replaces, so only one listener of each kind is kept. It also records detachment
 * and can insert an overlay beneath the existing ones.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Reports a finger going down and the last one going up, and a drag beyond the touch slop once
 * per gesture as a user scroll.
 */
class AppMapView(context: Context, tileProvider: MapTileProviderBase) : MapView(context, tileProvider) {
    private var onUserScroll: () -> Unit = {}
    private var onPointerDown: () -> Unit = {}
    private var onPointerUp: () -> Unit = {}
    /**
     * The touch slop in pixels, scaled for the device and read once at construction.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var isUserScrolling = false

    /**
     * True once onDetach has run; the view's overlays and tile provider are gone then.
     */
    var isDetached = false
        private set

    fun setOnUserScroll(f: () -> Unit) {
        onUserScroll = f
    }

    fun setOnPointerDown(f: () -> Unit) {
        onPointerDown = f
    }

    fun setOnPointerUp(f: () -> Unit) {
        onPointerUp = f
    }

    /**
     * Draws the overlay below all others.
     */
    fun setUnderlay(overlay: Overlay) {
        // Index 0 is drawn first, so every other overlay covers it, including ones added later
        // with add.
        overlays.add(0, overlay)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first finger raises ACTION_DOWN, so later fingers do not reset the
                // reference point or the scroll flag.
                downX = event.x
                downY = event.y
                isUserScrolling = false
                onPointerDown()
            }
            MotionEvent.ACTION_MOVE -> {
                // Example with a slop of 16: a move of 10 right and 10 down is about 14.1 and is
                // not reported, while 12 and 12 is about 17 and is reported once for the gesture.
                if (!isUserScrolling && Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) > touchSlop) {
                    isUserScrolling = true
                    onUserScroll()
                }
            }
            // ACTION_POINTER_UP is not matched, so only the last finger lifting, or a cancel,
            // calls onPointerUp.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onPointerUp()
        }
        // Returning super's result keeps MapView's own touch handling.
        return super.dispatchTouchEvent(event)
    }

    override fun onDetach() {
        // Set before super, so the flag is already true while MapView detaches.
        isDetached = true
        super.onDetach()
    }
}
