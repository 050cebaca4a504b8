/*
 * Builds the detail screen for a tour suggestion collection. The screen holds a title, an optional
 * subtitle and description, one entry per tour and one per subcollection, all in a scrolling
 * column. A location selector sits below that column. Taps go through the mutable showTour and
 * showCollection callbacks. The click lambdas read these when clicked, so a caller may assign them
 * after construction. Callers display the result through view.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.graphics.Color
import android.view.View
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestionCollection
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestionCollectionItem
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.Spannable
import java.net.URL

internal class CollectionViewComponent(
  context: Context,
  collection: TourSuggestionCollection,
  val baseURL: URL,
  val locationSelector: LocationSelector
) {
  /**
   * Both callbacks default to doing nothing, so taps before assignment have no effect.
   */
  var showCollection: (TourSuggestionCollectionItem) -> Unit = {}
  var showTour: (TourSuggestion) -> Unit = {}
  /**
   * This is the outer column. The scrolled content takes all spare height and the location
   * selector keeps its natural height at the bottom.
   */
  val view: View

  init {
    val column = ColumnView(context).apply {
      spacingDp = mediumSpaceDp
    }

    val content = ColumnView(context).apply {
      spacingDp = mediumSpaceDp

      val titleView = AppStyle.largeTitleTextView(context, collection.title)
      collection.image?.let {
        // The title is drawn over the image, so it is switched to white. The null argument means
        // the collection header gets no description under its title.
        titleView.setTextColor(Color.WHITE)
        val component = ImageTitleComponent(context, it, baseURL, titleView, null)
        add(component.view, HorizontalAlignment.Fill, 0f)
      } ?: run {
        add(titleView.withLRPadding(), HorizontalAlignment.Fill, 0f)
      }
      collection.subtitle?.let { add(AppStyle.subtitleTextView(context, it).withLRPadding(), HorizontalAlignment.Fill, 0f) }
      collection.description?.let {
        val textView = AppStyle.contentTextView(context, "")
        // The view is created empty and then given a Spannable built from the description, instead
        // of the raw string.
        textView.setText(Spannable(it))
        add(textView.withLRPadding(), HorizontalAlignment.Fill, 0f)
      }
      // The separator and "the tours" heading appear only when at least one tour exists.
      if(!collection.tours.isEmpty()) {
        addHLine()
        addSpace(largeSpaceDp)
        add(AppStyle.largeTitleTextView(context, R.string.the_tours), HorizontalAlignment.Center, 0f)
        addSpace(largeSpaceDp)
      }
      for (tour in collection.tours) {
        val titleView = AppStyle.titleTextView(context, tour.title)
        val descriptionView = AppStyle.contentTextView(context, TourDescription.forTourSuggestion(context, tour))
        tour.image?.let {
          titleView.setTextColor(Color.WHITE)
          descriptionView.setTextColor(Color.WHITE)
          val component = ImageTitleComponent(context, it, baseURL, titleView, descriptionView)
          // With an image, the whole image card opens the tour. Without one, only the disclose
          // button below does.
          component.view.setOnClickListener { showTour(tour) }
          add(component.view, HorizontalAlignment.Fill, 0f)
        } ?: run {
          add(titleView.withLRPadding(), HorizontalAlignment.Fill, 0f)
          add(descriptionView.withLRPadding(), HorizontalAlignment.Fill, 0f)
        }
        add(AppViews.discloseButton(context, R.string.show_tour) {
          showTour(tour)
        }.withLRPadding(), HorizontalAlignment.Right, 0f)
          // A separator follows every tour, including the last one.
          addHLine()
      }
      // Subcollections get no heading and no separators of their own. With an image, the image
      // card also opens the subcollection.
      for (item in collection.subcollectionItems) {
        val titleView = AppStyle.titleTextView(context, item.title)
        item.imageRef?.let {
          titleView.setTextColor(Color.WHITE)
          val component = ImageTitleComponent(context, it, baseURL, titleView, null)
          component.view.setOnClickListener { showCollection(item) }
          add(component.view, HorizontalAlignment.Fill, 0f)
        } ?: run {
          add(titleView.withLRPadding(), HorizontalAlignment.Fill, 0f)
        }
        add(AppViews.discloseButton(context, R.string.show_tours) {
          showCollection(item)
        }.withLRPadding(), HorizontalAlignment.Right, 0f)
      }
    }.scrolled()
    // Weight 1 gives the scrolled content every pixel the location selector does not need.
    column.add(content, HorizontalAlignment.Fill, 1f)
    column.add(locationSelector.view, HorizontalAlignment.Fill, 0f)

    view = column
  }
}
