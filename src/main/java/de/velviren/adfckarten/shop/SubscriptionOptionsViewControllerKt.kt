@file:JvmName("SubscriptionOptionsViewControllerKt")

package de.velviren.adfckarten.shop

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.layout.setPaddingDp

internal fun textView(context: Context, textRes: Int): TextView {
    return AppStyle.contentTextView(context, textRes).apply { gravity = Gravity.CENTER }
}

internal fun titleView(context: Context, textRes: Int): TextView {
    return AppStyle.titleTextView(context, textRes).apply { gravity = Gravity.CENTER }
}

/**
 * Resolves the string resource and reuses the text overload, so both share the same centering.
 */
private fun smallTextView(context: Context, textRes: Int): TextView {
    return smallTextView(context, context.getString(textRes))
}

internal fun smallTextView(context: Context, text: String): TextView {
    return AppStyle.smallContentTextView(context, text).apply { gravity = Gravity.CENTER }
}


/**
 * Replaces all four paddings, resetting top and bottom to 0. Returns the same view so it can be
 * used inline in add calls.
 */
internal fun View.withLRPadding(): View {
    setPaddingDp(left = pageMarginDp, top = 0f, right = pageMarginDp, bottom = 0f)
    return this
}
