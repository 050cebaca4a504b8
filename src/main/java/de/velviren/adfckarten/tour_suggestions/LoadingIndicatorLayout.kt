/*
 * Centres a fixed 24 by 24 dp progress spinner inside a constraint layout that its owner stretches
 * over content. startLoading and stopLoading only toggle the spinner's visibility, and the layout
 * itself stays in place.
 */
package de.velviren.adfckarten.tour_suggestions

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import de.ralrolix.androidutilkotlin.layout.buildLayout
import de.ralrolix.androidutilkotlin.layout.setVisible

/**
 * Only the Context constructor exists, so this view cannot be inflated from XML; the annotation
 * silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
internal class LoadingIndicatorLayout(context: Context) : ConstraintLayout(context) {

    private val progressBar: ProgressBar = ProgressBar(context)

    init {
        buildLayout { layout ->
            layout.addSubviewAndPin(progressBar)
                .widthDp(24f)
                .heightDp(24f)
                .centerIn(layout.view)
        }
    }

    fun startLoading() {
        progressBar.setVisible(true)
    }

    fun stopLoading() {
        progressBar.setVisible(false)
    }

}
