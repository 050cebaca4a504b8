/*
 * Builds the bottom toolbar of the map screen from tinted image buttons and hands each button
 * press to MapActions, passing the pressed button along. The location button shown depends on the
 * autoscroll and compass flags in the map view controller's state, and update() rebuilds the
 * toolbar items whenever that state changes. The shop button sits inside a badge view whose text
 * follows NewMaps.count through a binding, which dispose() releases.
 */
package de.velviren.adfckarten.map

import android.widget.ImageButton
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.ToolBar
import de.ralrolix.androidutilkotlin.view.ViewWithBadge
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.R
import de.velviren.adfckarten.shop.NewMaps

/**
 * The toolbar shown at the bottom of the map, with buttons for location tracking, tracks,
 * route planning, profile and shop.
 */
class MapBottomToolbar(
        val navigationController: NavigationController,
        val mapViewController: OsmdroidMapViewController,
        val mapActions: MapActions

) : ToolBar(navigationController.context, ToolBar.Mode.bottom) {


    //------------------------------------------------------------------------------------------
    // Properties

    // bindings
    private val bindings = Bindings()

    /**
     * Shown only while neither autoscroll nor compass mode is on.
     */
    private val autoScrollButtonOff: ImageButton

    /**
     * Shown while autoscroll or compass mode is on; it calls the same click handler as the off
     * button, so both share one toggle.
     */
    private val autoScrollButtonOn: ImageButton

    private val tracksButton: ImageButton
    private val trackSuggestionsButton: ImageButton
    private val trackSuggestionsStagingButton: ImageButton
    private val planRouteButton: ImageButton
    private val profileButton: ImageButton
    private val shopButton: ImageButton
    /**
     * Wraps shopButton, so this view, not shopButton, is what goes into the toolbar items.
     */
    private val badgedShopButton: ViewWithBadge

    //------------------------------------------------------------------------------------------
    // Initialization
    init {
        // Create the Toolbar
        autoScrollButtonOff = AppStyle.tintedButton(context, R.drawable.current_location) { autoScrollButtonClicked() }
        autoScrollButtonOn = AppStyle.tintedButton(context, R.drawable.current_location_active) { autoScrollButtonClicked() }

        tracksButton = AppStyle.tintedButton(context, R.drawable.tracks) { showTracks() }
        trackSuggestionsButton = AppStyle.tintedButton(context, R.drawable.star) { showTrackSuggestions() }
        trackSuggestionsStagingButton = AppStyle.tintedButton(context, R.drawable.star_filled) { showTrackSuggestionsStaging() }
        planRouteButton = AppStyle.tintedButton(context, R.drawable.plan_route) { planRoute() }
        profileButton = AppStyle.tintedButton(context, R.drawable.user) { showProfile() }
        shopButton = AppStyle.tintedButton(context, R.drawable.shop) { showShop() }
        badgedShopButton = ViewWithBadge(context, shopButton)

        // Keeps the badge in step with the count: 3 shows "3", while 0 or a negative count clears
        // the badge text.
        bindings.add(NewMaps.count) {
            count: Int -> if (count > 0) {
                badgedShopButton.badge.text = "$count"
            }
            else {
                badgedShopButton.badge.text = null
            }
        }

        // Update the view initially
        update()
    }

    /**
     * Releases the NewMaps.count binding; call it when the toolbar is discarded so the badge stops
     * being updated.
     */
    fun dispose() {
        bindings.dispose()
    }

    // Methods --------------------------------------------------------------------------------------
    /**
     * Updates the toolbar items according to the current map state.
     */
    fun update() {
        val state = mapViewController.state
        // Set the location button.


        var button = if (!state.autoscrollMode && !state.compassMode){
            autoScrollButtonOff
        }
        else {
            autoScrollButtonOn
        }

        // Replace all items.
        items = listOf(
                button,
                flexibleSpace(),
                tracksButton,
                flexibleSpace(),
                planRouteButton,
                flexibleSpace(),
                profileButton,
                flexibleSpace(),
                badgedShopButton

        ).toTypedArray()
    }


    /**
     * Cycles the modes: compass on turns both modes off, autoscroll on turns it off, and both off
     * turns autoscroll on; compass mode is never switched on here.
     */
    private fun autoScrollButtonClicked() {
        // compass mode turns everything off, otherwise autoscroll is toggled
        val state = mapViewController.state
        if (state.compassMode) {
            state.compassMode = false
            state.autoscrollMode = false
        }
        else if (state.autoscrollMode) {
            state.autoscrollMode = false
        }
        else {
            state.autoscrollMode = true
        }
        // Applies the changed flags to the map before the toolbar is rebuilt, so the icon reflects
        // the new state.
        state.update()
        update()
    }

    private fun showTracks() {
        // Each handler passes its own button to the matching MapActions method.
        mapActions.showTracks(tracksButton)
    }

    private fun showTrackSuggestions() {
        mapActions.showTrackSuggestions(trackSuggestionsButton)
    }

    private fun showTrackSuggestionsStaging() {
        mapActions.showTrackSuggestionsStaging(trackSuggestionsStagingButton)
    }

    private fun planRoute() {
        mapActions.planRoute(planRouteButton)
    }

    private fun showProfile() {
        mapActions.showProfile(profileButton)
    }

    private fun showShop() {
        mapActions.showShop(shopButton)
    }


}
