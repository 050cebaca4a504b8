@file:JvmName("TourDescriptionKt")

package de.velviren.adfckarten.tour_suggestions

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan

internal fun SpannableStringBuilder.appendIcon(drawable: Drawable) {
    val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
    val start = length
    // A single space serves as placeholder character for the image
    append(' ')

    // INCLUSIVE_EXCLUSIVE ends the span at the placeholder, so text appended next is not covered
    // by the image.
    setSpan(imageSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
}
