/*
 * Shows a test page holding a single TextView. Its text is a Spannable built from the JSON array
 * in the asset test-text.json.
 */
package de.velviren.adfckarten

import android.widget.TextView
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.velviren.adfckarten.misc.Spannable
import kotlin.io.readText
import org.json.JSONArray
import java.io.InputStreamReader

class SpannedStringTestController(navigationController: NavigationController) : PageViewController(navigationController) {

    init {
        val textViewText = TextView(context)
        // Reads the whole asset as UTF-8, and use closes the reader. A missing asset or invalid
        // JSON throws out of the constructor.
        JSONArray(InputStreamReader(context.assets.open("test-text.json"), Charsets.UTF_8).use { it.readText() }).apply {
            textViewText.text = Spannable(this)
        }
        setContentView(textViewText)

    }

}
