package de.velviren.adfckarten.routing

import android.content.Context
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.updateContainerView
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.R
import java.util.Date

/**
 * A view that displays the current state of the
 * [de.velviren.adfckarten.routing.RoutingController].
 */
class RoutingInfoView(context: Context) : FrameLayout(context) {
    /** The current state of routing.  Setting this will update the view's contents. */
    var state: State? = null
        set(value) {
            // The field is assigned before render() because render() reads state.
            field = value
            render()
        }

    /** A function that takes no arguments, which is called when the user wants to cancel. */
    var onCancel: () -> Unit = { }

    /**
     * A function that takes one argument: a [Track].
     * It is called when the user saves the route.
     */
    var onSave: (Track) -> Unit = { }

    /**
     * The lambdas read this view's onCancel at call time, so assigning onCancel later still
     * reaches the child views.
     */
    private val computingView = ComputingView(context).apply {
        onCancel = { this@RoutingInfoView.onCancel() }
    }
    private val readyView = ReadyView(context).apply {
        onCancel = { this@RoutingInfoView.onCancel() }
    }

    private val messageView = MessageView(context).apply {
        onCancel = { this@RoutingInfoView.onCancel() }
    }

    init {
        // The layout fills the parent's width and wraps its height.
        ViewLayoutParams(this).fillWidth().wrapHeight()

        setPaddingDp(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp)
    }

    private fun render() {
        // The local copy lets the mutable property be smart-cast, and one render works on a single
        // state throughout.
        when (val state = state) {
            // With no state, the container shows no child view.
            null -> updateContainerView(null)

            is State.Computing -> {
                computingView.render(state)
                updateContainerView(computingView, LayoutParamConstants.fillWrap)
            }

            is State.Ready -> {
                readyView.render(state)
                // onSave is reassigned on every Ready render, so it saves the segments of the
                // latest state. The label's date and time are taken when the user saves, not when
                // the route was rendered.
                readyView.onSave = {
                    val now = Date()
                    val trackLabel = context.getString(
                        R.string.planned_route_from,
                        "${SimpleFormatting.dateFormat.format(now)}, ${SimpleFormatting.timeFormat.format(now)}"
                    )
                    val track = Track(trackLabel, state.trackSegments)
                    onSave(track)
                }
                updateContainerView(readyView, LayoutParamConstants.fillWrap)
            }

            is State.Message -> {
                messageView.render(state)
                updateContainerView(messageView, LayoutParamConstants.fillWrap)
            }
        }
    }

    /** The various states that the route planner can be in */
    sealed class State {
        /** A route is being computed; a message is shown meanwhile. */
        class Computing(val message: String) : State()

        /** A route is available and can be saved. */
        class Ready(val trackSegments: List<Track.Segment>, val warning: RouteQuery.Warning?) : State()

        /** There is a message to be displayed, e.g. about an error. */
        class Message(val message: String) : State()
    }

}

/** Compute the total distance along the points of a segment. */
fun Track.Segment.distance() =
    points.fold<Track.Point, Pair<Double, Track.Point?>>(0.0 to null) { (total, prev), point ->
        val dist = point.distanceFrom(prev)
        (total + dist) to point
    }.first

/**
 * The first point has no predecessor and adds 0, so an empty or single-point segment measures 0.0.
 * Points A, B, C give d(A,B) + d(B,C).
 */
private fun Track.Point.distanceFrom(other: Track.Point?): Double = if (other == null) 0.0
else GeoLocations.distance(latitude, longitude, other.latitude, other.longitude, 0.0, 0.0)
