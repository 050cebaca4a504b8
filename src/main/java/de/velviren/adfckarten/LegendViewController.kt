/*
 * Shows the bundled legend image in a zoomable TouchImageView page. The bitmap is decoded from
 * assets once, when the controller is built. It is set on the view each time the page appears, and
 * the scroll is then reset to the top-left.
 */
package de.velviren.adfckarten

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.misc.TouchImageView

class LegendViewController(navigationController: NavigationController): AppPageViewController(navigationController, "legend") {
    private val imageView: TouchImageView
    private val legendBitmap: Bitmap

    init {
        navigationBar.setTitle(context.getString(R.string.legend))

        imageView = TouchImageView(context).apply {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        legendBitmap = context.assets.open("legend.png").use { input ->
            return@use  BitmapFactory.decodeStream(input)
        }

        setContentView(imageView)
    }

    override fun didAppear() {
        super.didAppear()
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageBitmap(legendBitmap)

        // The reset is posted to the main looper so it runs on a later pass, after the new bitmap
        // and scale type have been applied.
        Handler(Looper.getMainLooper()).post {
            imageView.setScrollPosition(0f, 0f)
        }
    }
}
