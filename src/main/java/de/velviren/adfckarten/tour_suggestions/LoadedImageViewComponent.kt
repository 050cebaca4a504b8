/*
 * Shows a remote image at the aspect ratio its reference declares, before any bytes arrive. A
 * gradient placeholder and a spinner fill the container while the image loads. A background task
 * fetches the image from the base URL joined with the relative path and decodes it. On success the
 * bitmap is shown and the spinner removed. On failure the spinner is replaced by an "X" and the
 * error is logged. The exposed view is either the bare container or a column adding a
 * right-aligned attribution line. imageContainerView is public so that callers can stack overlays
 * inside the image area.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.layout.AspectRatioFrameLayout
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.withPaddingDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.kotlinutil.appendingPathComponents
import de.velviren.adfckarten.base.ImageRef
import java.net.URL

class LoadedImageViewComponent(
    context: Context,
    imageRef: ImageRef,
    baseURL: URL,
) {
    val view: View
    val imageContainerView: AspectRatioFrameLayout

    init {
        // The ratio is height over width, so an 800 by 600 image gives 600 / 800 = 0.75.
        val imageAspectRatio = imageRef.height.toFloat() / imageRef.width
        imageContainerView = AspectRatioFrameLayout(context, imageAspectRatio)

        // This vertical grey gradient stays visible until a bitmap covers it, and it remains
        // whenever no bitmap is set.
        val background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.rgb(102, 102, 102),
                Color.rgb(26, 26, 26)
            )
        )
        background.cornerRadius = 0f
        imageContainerView.background = background

        val imageView = ImageView(context)
        imageContainerView.addView(imageView, LayoutParamConstants.fillFill)

        // The spinner is added after the image view, so it draws on top of the image view until
        // removed.
        val loadingIndicatorView = LoadingIndicatorLayout(context)
        loadingIndicatorView.startLoading()
        imageContainerView.addView(loadingIndicatorView, LayoutParamConstants.fillFill)

        val imageUrl = baseURL.appendingPathComponents(imageRef.relURL)
        // use closes the stream even if decoding throws. BitmapFactory.decodeStream returns null
        // for undecodable data, which still reaches onSuccess and leaves the placeholder showing.
        Future.async {
            imageUrl.openStream().use { BitmapFactory.decodeStream(it) }
        }
            .onSuccess { bitmap ->
                imageView.setImageBitmap(bitmap)
                // The spinner is removed in both outcomes rather than hidden through stopLoading,
                // so it no longer occupies the container.
                imageContainerView.removeView(loadingIndicatorView)
            }
            .onFailure { error ->
                imageContainerView.removeView(loadingIndicatorView)
                val errorIndicatorView = AppStyle.contentTextView(context, "X").apply {
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                }
                // The error marker fills the container and centres its white "X" over the
                // gradient.
                imageContainerView.addView(errorIndicatorView, LayoutParamConstants.fillFill)
                Log.i(imageContainerView::class.java.name, "Error loading iamge", error)
            }

        val attribution = imageRef.attribution
        if (attribution != null) {
            val columnView = ColumnView(context)
            columnView.add(imageContainerView, HorizontalAlignment.Fill, 0f)
            val attributionView = AppStyle.smallContentTextView(context, attribution)
            // The attribution is right-aligned and inset horizontally by medium spacing, with no
            // vertical padding.
            attributionView.gravity = Gravity.RIGHT
            columnView.add(
                attributionView.withPaddingDp(
                    left = mediumSpaceDp,
                    top = 0f,
                    right = mediumSpaceDp,
                    bottom = 0f
                ), HorizontalAlignment.Fill, 0f
            )
            view = columnView
        } else {
            view = imageContainerView
        }
    }
}
