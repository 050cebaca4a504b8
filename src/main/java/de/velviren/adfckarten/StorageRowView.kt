/*
 * Builds one list row for a storage volume. On the left is a column with the volume's name and its
 * free space; the right side depends on Mode. Selectable shows a select button, current shows a
 * label, and insufficientSpace shows a label in the negative color.
 */
package de.velviren.adfckarten

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.kotlinutil.SimpleFormatting

class StorageRowView(
    context: Context,
    info: StorageVolumeInfo,
    mode: Mode
) : FrameLayout(context) {

    enum class Mode {
        current,
        selectable,
        insufficientSpace
    }

    val nameView: TextView
    val freeSpaceView: TextView
    val currentSelectionView: TextView
    val insufficientSpaceView: TextView

    /**
     * The button reads this field only when tapped, so a handler assigned after construction still
     * takes effect.
     */
    var onSelect: (() -> Unit) = {}

    /**
     * Free space is read once, here, so the row does not update later. File.freeSpace gives 0 for
     * a path that does not exist.
     */
    init {

        // nameView

        nameView = AppStyle.listItemTitleView(context, info.name)

        // freeSpaceView

        freeSpaceView = AppStyle.listItemTextView(context, context.getString(R.string.free_space) + ": " +
                SimpleFormatting.formatFileSize(info.dir.freeSpace))

        // currentSelectionView

        currentSelectionView = AppStyle.contentTextView(context, context.getString(R.string.current_selection))

        // insufficientSpaceView

        insufficientSpaceView = AppStyle.contentTextView(context,
            context.getString(R.string.insufficient_space)).also {
            it.setTextColor(AppStyle.config.negativeColor)
        }

        // layout

        val pageMarginDp = AppStyle.config.pageMarginDp

        // Both texts are left-aligned, stacked as name over free space.
        val nameColumnView = ColumnView(context).also { columnView ->
            columnView.add(nameView, HorizontalAlignment.Left)
            columnView.add(freeSpaceView, HorizontalAlignment.Left)
        }

        val rowContentView: View = (
                    when (mode) {
                        // The lambda calls onSelect through the property rather than capturing its
                        // current value.
                        Mode.selectable -> AppStyle.textButton(context, R.string.select) { onSelect() }
                        Mode.current -> currentSelectionView
                        Mode.insufficientSpace -> insufficientSpaceView
                    }
                )

        // The name column gets weight 1f, so it takes all remaining width and pushes the mode view
        // to the right edge at its natural size.
        val rowView = RowView(context).also { rowView ->
            rowView.add(nameColumnView, VerticalAlignment.Top, 1f)
            rowView.add(rowContentView, VerticalAlignment.Top)
        }.apply {
            // Horizontal padding only, matching the page margin; the row gets no vertical padding.
            setPaddingDp(pageMarginDp, 0f, pageMarginDp, 0f)
        }

        // The row fills the parent's width and wraps its height.
        addView(rowView, LayoutParamConstants.fillWrap)
    }
}
