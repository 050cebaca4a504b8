/*
 * Serves a precomputed list of sections and rows to SectionedListViewAdapter. Each row view is
 * built on request and shown with its distance from the current location. The row's buttons are
 * wired to forward its map description to the list component's delegate.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.view.View
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.App

internal class DataSource(
    val listViewComponent: MapListViewComponent,
    val bindings: Bindings,
    val shopData: ShopData,
    val sections: List<MapListViewComponent.Section>,
    val searchWords: List<String>
) : SectionedListViewAdapter.DataSource {
    val context: Context = listViewComponent.context

    override fun numberOfSections(): Int {
        return sections.size
    }

    override fun numberOfRows(section: Int): Int {
        return sections[section].rows.size
    }

    /**
     * A new MapListRowView is built on every call. The location is read at that moment, so the
     * distance shown is the one at creation.
     */
    override fun view(section: Int, row: Int): View {
        val mapDescription = sections[section].rows[row].mapDescription
        val rowView = MapListRowView(
            context,
            shopData,
            mapDescription,
            sections[section].isUpdateSection,
            searchWords
        )
        val location = App.shared.locationObservable.location
        rowView.updateDistance(location)
        rowView.onPurchase = { listViewComponent.delegate.onPurchase(mapDescription) }
        rowView.onDownload = { listViewComponent.delegate.onDownload(mapDescription) }
        rowView.onUpdate = { listViewComponent.delegate.onUpdate(mapDescription) }
        // The update-section flag is passed along so the delegate can tell a details request from
        // the update list apart from the same map elsewhere.
        rowView.onShowDetails = {
            listViewComponent.delegate.onShowDetails(
                mapDescription,
                sections[section].isUpdateSection
            )
        }
        rowView.onShow = { listViewComponent.delegate.onShow(mapDescription) }
        return rowView
    }

    override fun sectionHeader(section: Int): View? {
        // Empty sections get no header at all. The update section gets its own header view; other
        // sections use their header text, or none when it is null.
        if (sections[section].rows.isEmpty()) return null
        if (sections[section].isUpdateSection) {
            return UpdateSectionHeader(context, bindings, shopData)
        }
        return sections[section].header?.let { AppStyle.listSectionHeader(context, it) }
    }

    override fun sectionFooter(section: Int): View? = null
    override fun header(): View? = null
    override fun footer(): View? = null
}
