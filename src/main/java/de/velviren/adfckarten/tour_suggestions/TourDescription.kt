/*
 * Builds a one-line styled summary of a tour suggestion: duration, distance, ascent and descent,
 * each preceded by an inline icon and separated by vertical bars. appendIcon puts each icon in as
 * an image span over a placeholder space.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import de.ralrolix.kotlinutil.SimpleFormatting
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion

object TourDescription {
    fun forTourSuggestion(context: Context, tourSuggestion: TourSuggestion): CharSequence {
        val builder = SpannableStringBuilder()

        builder.appendIcon(IconDrawables.stopWatch)
        // The leading space keeps the value apart from the icon character.
        builder.append(" ${SimpleFormatting.formatDurationInSeconds(tourSuggestion.duration)}")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowLR)
        builder.append(" ${SimpleFormatting.formatDistanceInMeters(tourSuggestion.distance)}")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowUp)
        // Ascent and descent are printed as they are with a metre suffix, unlike duration and
        // distance, which go through SimpleFormatting.
        builder.append(" ${tourSuggestion.up} m")

        builder.append(" | ")
        builder.appendIcon(IconDrawables.arrowDown)
        builder.append(" ${tourSuggestion.down} m")

        return builder
    }
}

/**
 * Covers exactly one appended character with the image; e.g. on a builder of length 5 the span
 * runs from index 5 to 6, and the drawable sits on the text baseline.
 */
internal fun SpannableStringBuilder.appendIcon(drawable: Drawable) {
    val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
    val start = length
    // A single space serves as placeholder character for the image
    append(' ')

    // With INCLUSIVE_EXCLUSIVE, text inserted at the span start joins it, but text appended
    // afterwards stays outside the image.
    setSpan(imageSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
}
