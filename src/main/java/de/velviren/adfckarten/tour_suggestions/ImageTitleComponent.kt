/*
 * Builds an image card whose title and optional description sit over the bottom edge of a remotely
 * loaded picture. LoadedImageViewComponent downloads the image, sizes it and supplies the outer
 * view. This class then adds a constraint-layout overlay that fills that component's image
 * container. Inside the overlay, a column of the given text views is pinned to the side margins
 * and the bottom.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.buildLayout
import de.ralrolix.androidutilkotlin.layout.bottomSide
import de.ralrolix.androidutilkotlin.layout.leftSide
import de.ralrolix.androidutilkotlin.layout.rightSide
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.velviren.adfckarten.base.ImageRef
import java.net.URL

class ImageTitleComponent(
    context: Context,
    imageRef: ImageRef,
    baseURL: URL,
    titleView: View,
    descriptionView: View?,
) {
    val view: View
    val imageComponent: LoadedImageViewComponent

    init {
        imageComponent = LoadedImageViewComponent(context, imageRef, baseURL)
        // The card's outer view is the image component's view, so any attribution line stays below
        // the image and outside the text overlay.
        view = imageComponent.view

        val textContentColumn = ColumnView(context)
        textContentColumn.spacingDp = mediumSpaceDp
        // The title always comes first, and the description, when present, stacks beneath it with
        // medium spacing; both stretch to the column width.
        textContentColumn.add(titleView, HorizontalAlignment.Fill, 0f)
        descriptionView?.let { descriptionView ->
            textContentColumn.add(descriptionView, HorizontalAlignment.Fill, 0f)
        }
        val textContentOverlayView = ConstraintLayout(context).buildLayout { layout ->
            textContentColumn.let {
                // Only the left, right and bottom are constrained, so the column keeps its natural
                // height and sits against the image's lower edge.
                layout.addSubviewAndPin(it, true, false)
                    .left(layout.view.leftSide, pageMarginDp)
                    .right(layout.view.rightSide, pageMarginDp)
                    .bottom(layout.view.bottomSide, mediumSpaceDp)
            }
        }

        // The overlay is added after the image view and loading indicator, so it is drawn above
        // them; an error marker added later on failure lands above it.
        imageComponent.imageContainerView.addView(textContentOverlayView, LayoutParamConstants.fillFill)
    }
}
