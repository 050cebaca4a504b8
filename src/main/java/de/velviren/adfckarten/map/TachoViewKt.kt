@file:JvmName("TachoViewKt")

package de.velviren.adfckarten.map

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import de.ralrolix.androidutilkotlin.layout.px

internal fun SpannableStringBuilder.append(context: Context, text: CharSequence, textSizeDp: Float) {
    // Length is captured before appending, so the span covers exactly the new text. Later appends
    // at its end are not resized.
    val oldLength = length
    append(text)
    setSpan(
        AbsoluteSizeSpan(context.px(textSizeDp)),
        oldLength,
        oldLength + text.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
    )
}
