/*
 * Builds a horizontal strip that summarizes a tour suggestion: duration, distance, ascent and
 * descent, each shown as an icon above its formatted value. Thin vertical separator views sit
 * between neighboring items, and flexible space on both ends centers the group. All children are
 * created and added in the init block, in display order.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.kotlinutil.SimpleFormatting
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion

class TrackInfoView(context: Context, tour: TourSuggestion) : RowView(context) {

    /**
     * Stacks a 22 dp icon above its text label, both centered horizontally, with the medium
     * spacing between them.
     */
    private class ItemView(context: Context, iconResId: Int, value: String) : ColumnView(context) {
        init {
            spacingDp = mediumSpaceDp

            val image = ImageView(context).apply {
                setImageDrawable(context.resources.getDrawable(iconResId))
            }

            image.layoutParams()
                .widthDp(22f)
                .heightDp(22f)

            val text = AppStyle.contentTextView(context, value)

            add(image, HorizontalAlignment.Center, 0f)
            add(text, HorizontalAlignment.Center, 0f)
        }
    }

    /**
     * Has a fixed width of 1 dp; its height comes from the Fill alignment used when it is added to
     * the row.
     */
    private class Separator(context: Context) : View(context) {
        init {
            this.layoutParams()
                .widthDp(1f)
        }

        private val paint = Paint().apply {
            color = AppStyle.config.separatorColor
        }

        /**
         * Kept as a field and reset in each onDraw call instead of being created during drawing.
         */
        private val rect = Rect()

        override fun onDraw(canvas: Canvas) {
            // Vertical line inset from top and bottom by the medium spacing
            val marginTop = context.px(mediumSpaceDp)
            // This is the bottom edge, not a margin: with a height of 60 px and a spacing of 10
            // px, the line spans from 10 to 50.
            val marginBottom = height - marginTop
            rect.set(0, marginTop, width, marginBottom)
            canvas.drawRect(rect, paint)
        }
    }

    private fun separator() = Separator(context)

    init {
        setPaddingDp(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp)
        spacingDp = largeSpaceDp

        // Together with the trailing flexible space, this keeps the items centered in the row.
        addFlexibleSpace()

        // The formatters receive the duration in seconds and the distance in meters.
        add(ItemView(context, R.drawable.stopwatch, SimpleFormatting.formatDurationInSeconds(tour.duration)))

        // Separators are only added between items, so four items get three separators.
        add(separator(), VerticalAlignment.Fill, 0f)
        add(ItemView(context, R.drawable.arrow_lr, SimpleFormatting.formatDistanceInMeters(tour.distance)))

        add(separator(), VerticalAlignment.Fill, 0f)
        // Ascent and descent are shown unformatted with a meters suffix; for example, an up value
        // of 350 shows "350 m".
        add(ItemView(context, R.drawable.arrow_up, "${tour.up} m"))

        add(separator(), VerticalAlignment.Fill, 0f)
        add(ItemView(context, R.drawable.arrow_down, "${tour.down} m"))


        addFlexibleSpace()

        setBackgroundColor(AppStyle.config.lightBackgroundColor)
    }
}
