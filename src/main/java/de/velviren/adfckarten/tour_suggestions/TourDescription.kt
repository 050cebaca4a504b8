package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.text.SpannableStringBuilder
import de.ralrolix.kotlinutil.SimpleFormatting
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion

object TourDescription {
    /**
     * Builds one line of the form "icon duration | icon distance | icon up m | icon down m".
     * Ascent and descent are printed raw with a fixed " m" suffix and no number formatting.
     */
    fun forTourSuggestion(context: Context, tourSuggestion: TourSuggestion): CharSequence {
        val builder = SpannableStringBuilder()

        builder.appendIcon(IconDrawables.stopWatch)
        builder.append(" ${SimpleFormatting.formatDurationInSeconds(tourSuggestion.duration)}")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowLR)
        builder.append(" ${SimpleFormatting.formatDistanceInMeters(tourSuggestion.distance)}")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowUp)
        builder.append(" ${tourSuggestion.up} m")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowDown)
        builder.append(" ${tourSuggestion.down} m")

        return builder
    }
}
