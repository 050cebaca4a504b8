/*
 * Keeps zoom and the image point shown at the view's center as its state, and rebuilds the image
 * matrix from them whenever the size, drawable, scale type, scroll position or a gesture changes.
 * Pinches go through ScaleGestureDetector and change zoom. Drags move the center point by the
 * finger's travel divided by the shown image size. updateMatrix then clamps the center so a larger
 * image always covers the view and a smaller one stays centered.
 */
package de.velviren.adfckarten.misc

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * An ImageView that zooms with two fingers and pans with a drag. The set scale type (FIT_CENTER or
 * CENTER_CROP) gives the unzoomed size; the view itself draws through its image matrix.
 */
class TouchImageView(context: Context) : ImageView(context) {
	/**
	 * Only records the requested fit, while the ImageView's real scale type always stays MATRIX.
	 */
	private var baseScaleType = ScaleType.FIT_CENTER
	private var zoom = 1f
	// the point of the image (as a fraction of its size) shown at the view's center
	private var centerX = 0.5f
	private var centerY = 0.5f
	private var lastX = 0f
	private var lastY = 0f

	private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			// Zoom stays between 1 and 5 times the base fit, so the image can never shrink below
			// its fitted size.
			zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
			updateMatrix()
			return true
		}
	})

	init {
		// super is called because the override below only records the type.
		super.setScaleType(ScaleType.MATRIX)
	}

	override fun setScaleType(scaleType: ScaleType) {
		baseScaleType = scaleType
		updateMatrix()
	}

	override fun setImageDrawable(drawable: Drawable?) {
		super.setImageDrawable(drawable)
		updateMatrix()
	}

	/** Shows the image point at the fractions (0..1 of its width and height) in the view's center, as far as the image reaches. */
	fun setScrollPosition(focusX: Float, focusY: Float) {
		centerX = focusX
		centerY = focusY
		updateMatrix()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		updateMatrix()
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		scaleDetector.onTouchEvent(event)
		// the drag follows the mean of the fingers that stay down
		val leaving = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
		var x = 0f
		var y = 0f
		var count = 0
		for (i in 0 until event.pointerCount) {
			if (i == leaving) continue
			x += event.getX(i)
			y += event.getY(i)
			count++
		}
		if (count == 0) return true
		x /= count
		y /= count
		val drawable = drawable
		if (event.actionMasked == MotionEvent.ACTION_MOVE && drawable != null) {
			val scale = scale(drawable)
			// Example: an image 1000px wide shown at scale 2, so 2000px: a 200px drag to the right
			// lowers centerX by 0.1, and the image follows the finger.
			centerX -= (x - lastX) / (drawable.intrinsicWidth * scale)
			centerY -= (y - lastY) / (drawable.intrinsicHeight * scale)
			updateMatrix()
		}
		lastX = x
		lastY = y
		return true
	}

	private fun scale(drawable: Drawable): Float {
		val scaleX = width.toFloat() / drawable.intrinsicWidth
		val scaleY = height.toFloat() / drawable.intrinsicHeight
		// CENTER_CROP takes the larger ratio so the image fills the view, and any other type takes
		// the smaller ratio so it fits. Example: view 500x500 and image 1000x500 give 0.5 for fit
		// and 1 for crop.
		val fit = if (baseScaleType == ScaleType.CENTER_CROP) Math.max(scaleX, scaleY) else Math.min(scaleX, scaleY)
		return fit * zoom
	}

	private fun updateMatrix() {
		val drawable: Drawable? = drawable
		// Waits for a sized view and a drawable with an intrinsic size, because scale divides by
		// both.
		if (drawable == null || width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
		val scale = scale(drawable)
		val imageWidth = drawable.intrinsicWidth * scale
		val imageHeight = drawable.intrinsicHeight * scale
		// Example: view 500 wide and image shown 1000 wide gives a visible fraction of 0.5, so
		// centerX stays between 0.25 and 0.75.
		centerX = clampedCenter(centerX, width / imageWidth)
		centerY = clampedCenter(centerY, height / imageHeight)
		imageMatrix = Matrix().apply {
			setScale(scale, scale)
			// Moves the image point at centerX and centerY onto the view's center.
			postTranslate(width / 2f - centerX * imageWidth, height / 2f - centerY * imageHeight)
		}
	}

	// visible: the part of the image's extent that the view shows; an image smaller than the view stays centered
	private fun clampedCenter(center: Float, visible: Float): Float =
		if (visible >= 1f) 0.5f else center.coerceIn(visible / 2, 1 - visible / 2)
}
