/*
 * Provides four white-tinted icons sized to the cap height of medium-size text, so they match that
 * text in height. All values are computed once, when the object is first used, from the app's
 * shared resources.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.withTintColor
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import kotlin.math.roundToInt

internal object IconDrawables {
  val stopWatch: Drawable
  val arrowLR: Drawable
  val arrowUp: Drawable
  val arrowDown: Drawable

  private val resources: Resources
  private val density: Float
  private val iconSize: Int
  private val capHeight: Int
  /**
   * This is declared above the init block because Kotlin runs initializers in source order, and
   * init measures text with this paint.
   */
  private val paint: Paint = Paint().apply {
    textSize = AppStyle.config.mediumTextSize
  }

  init {
    val r = Rect()
    // Measuring the bounds of "X" gives the cap height of text at mediumTextSize.
    paint.getTextBounds("X", 0, 1, r)
    capHeight = r.height()
    density = App.shared.resources.displayMetrics.density
    // The measured height is scaled by display density and rounded, so a height of 10 at density
    // 2.5 gives 25.
    iconSize = (capHeight * density).roundToInt()

    resources = App.shared.resources
    stopWatch = resources.getDrawable(R.drawable.stopwatch).adjust()
    arrowLR = resources.getDrawable(R.drawable.arrow_lr).adjust()
    arrowUp = resources.getDrawable(R.drawable.arrow_up).adjust()
    arrowDown = resources.getDrawable(R.drawable.arrow_down).adjust()
  }

  /**
   * A drawable draws nothing until its bounds are set, so each icon gets a square of iconSize on
   * each side.
   */
  private fun Drawable.adjust(): Drawable =
    this.withTintColor(Color.WHITE).also { it.setBounds(0, 0, iconSize, iconSize) }
}
