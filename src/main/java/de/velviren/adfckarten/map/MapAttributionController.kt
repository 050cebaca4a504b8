package de.velviren.adfckarten.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.startActivitySafely
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.Settings

/**
 * Shows attribution buttons for the map layers; each button is only visible while its layer is shown.
 */
class MapAttributionController(val context: Context) {
    /**
     * Collects both property subscriptions so that dispose() can release them together.
     */
    private val bindings = Bindings()

    /**
     * Assigned inside the view initializer, which runs during construction, so both are set before
     * any method can run.
     */
    private lateinit var adfcBvaButton: Button
    private lateinit var osmButton: Button

    val view: View = run {
        adfcBvaButton = AppStyle.textButton(
            context, "\u00a9 Example Cycle Maps", color = AppStyle.config.contentTextColor
        ) {
        }.apply {
            textSize = AppStyle.config.tinyTextSize
        }
        osmButton = AppStyle.textButton(
            context, "\u00a9 OSM", color = AppStyle.config.contentTextColor
        ) {
            showOSMInfo()
        }.apply {
            textSize = AppStyle.config.tinyTextSize
        }

        val layout = RowView(context).apply {
            spacingDp = AppStyle.config.smallSpaceDp
            add(adfcBvaButton, VerticalAlignment.Center, 0f)
            add(osmButton, VerticalAlignment.Center, 0f)
            // Shifts the row down by the large spacing converted from dp to pixels.
            translationY = context.px(AppStyle.config.largeSpaceDp).toFloat()
        }

        // Links the first button to the GeoTIFF layer setting and the second to the OSM layer
        // setting, so each credit follows its own layer.
        bindings.add(Settings.shared().geoTiffLayerVisibleProperty) { isVisible ->
            adfcBvaButton.setVisibleOrGone(isVisible)
        }
        bindings.add(Settings.shared().osmLayerVisibleProperty) { isVisible ->
            osmButton.setVisibleOrGone(isVisible)
        }
        layout
    }

    fun dispose() {
        bindings.dispose()
    }

    private fun showOSMInfo() {
        // ACTION_VIEW with a web URI lets the system choose an app to show the page.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://www.openstreetmap.org/copyright")
        )
        context.startActivitySafely(intent)
    }
}
