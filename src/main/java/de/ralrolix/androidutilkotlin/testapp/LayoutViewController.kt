/*
 * A demo page that places two text views in a ColumnView on a white background, each with a
 * different alignment and weight, and shows them under a very long title.
 */
package de.ralrolix.androidutilkotlin.testapp

import android.graphics.Color
import android.widget.TextView
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController

class LayoutViewController(
    navigationController: NavigationController
) : PageViewController(navigationController) {
    init {
        // ---- layoutTest -------
        val layout = ColumnView(context)
        layout.setBackgroundColor(Color.WHITE)

        val child1 = TextView(context)
        child1.text = "Test 1"
        child1.setBackgroundColor(Color.DKGRAY)
        child1.setTextColor(Color.WHITE)

        val child2 = TextView(context)
        child2.text = "Test 2"
        child2.setBackgroundColor(Color.LTGRAY)

        // The first child is added with Fill alignment and weight 1f, and the second with Right
        // alignment and weight 0f, so the page shows both combinations side by side in one column.
        layout.add(child1, HorizontalAlignment.Fill, 1f)
        layout.add(child2, HorizontalAlignment.Right, 0f)

        setContentView(layout)
        // This long title tests how the navigation bar shows text that may not fit.
        navigationBar.setTitle("Layout Layout Layout Layout Layout La")
    }

}
