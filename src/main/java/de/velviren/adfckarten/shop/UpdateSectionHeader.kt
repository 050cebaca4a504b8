/*
 * Shows a "available region updates" section header above a tappable "update all" row that ends in
 * a badge with the number of new maps. The badge listens to NewMaps.count through a binding added
 * to the caller's Bindings, so the caller decides how long that subscription lives. A tap on the
 * row fetches the updatable map descriptions from shopData and hands them to ShopUtil.updateAll.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.makeClickableWithAction
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.view.Badge
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.R

internal class UpdateSectionHeader(context: Context, bindings: Bindings, shopData: ShopData): ColumnView(context) {
  init {
      val sectionHeader = AppStyle.listSectionHeader(context, context.getString(R.string.available_region_updates)).wrapped()
    add(sectionHeader, HorizontalAlignment.Fill, 0f)

    val row = RowView(context).apply {
      add(AppStyle.contentTextView(context, R.string.update_all).apply {
        setTextColor(AppStyle.config.contentTintColor)
      }, VerticalAlignment.Center, 1f)

      val badge = Badge.large(context)
      // A count above zero shows as text, so 3 gives "3". Zero or a negative count sets the text
      // to null, so no number appears.
      bindings.add(NewMaps.count.bind { count ->
        badge.text = if(count > 0) count.toString() else null
      })
      add(badge.badgeView.wrapped(), VerticalAlignment.Center, 0f)

      makeClickableWithAction {
        // The descriptions are fetched on each tap rather than at construction, so the update uses
        // the shop data as it stands at that moment.
        val mapDescriptions = shopData.updatableMapDescriptions()
        ShopUtil.updateAll(context, mapDescriptions)
      }
      setPaddingDp(0f, mediumSpaceDp, 0f, mediumSpaceDp)
    }
    add(row.wrapped().withLRPadding(), HorizontalAlignment.Fill, 0f)
  }
}
