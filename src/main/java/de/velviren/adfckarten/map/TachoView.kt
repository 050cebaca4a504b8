/*
 * Shows a speedometer overlay: a rounded panel with a cancel button, a large LCD-style speed
 * readout and a recorded-track view. The readout is refreshed by an observer registered on the
 * app's shared location observable at construction, which dispose must later remove. The view
 * starts hidden, and cancelling hides it again before calling onDismiss. A finished track from the
 * recorded-track view is named, saved behind a progress indicator and then reported through
 * onTrackRecorded.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.View.GONE
import android.widget.FrameLayout
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.AppStyle.config
import de.ralrolix.androidutilkotlin.Fonts
import de.ralrolix.androidutilkotlin.LocationObservable
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackItem
import de.velviren.adfckarten.tracks.UserTracksStore
import kotlin.math.roundToInt

class TachoView(
    context: Context,
    val onDismiss: () -> Unit,
    private val onTrackRecorded: (UserTrackItem, UserTrack) -> Unit
) : FrameLayout(context) {
    /**
     * Declared before speedView because property initializers run in order, and lcdTextView reads
     * this field.
     */
    private val lcdTypeface = Fonts.getTypeFace(context, "font/LCDMB___.TTF")
    /**
     * Single line, no font padding and zero line spacing keep the large digits tight.
     */
    private val speedView = lcdTextView().apply {
        setSingleLine(true)
        includeFontPadding = false
        setLineSpacing(0f, 0f)
        setPaddingDp(0f, config.mediumSpaceDp, 0f, 0f)
    }
    /**
     * Assigned in init and kept so that dispose can unregister the same observer.
     */
    private val locationObserver: LocationObservable.Observer

    init {
        setPaddingDp(config.smallSpaceDp, config.smallSpaceDp, config.smallSpaceDp, config.smallSpaceDp)
        addView(RoundedCornerLayout(context, config.smallCornerRadiusDp).apply {
            setBackgroundColor(AppViews.overlayBackgroundColor)
            addView(RowView(context).apply {
                setPaddingDp(config.smallSpaceDp + config.mediumSpaceDp, 0f, config.mediumSpaceDp, 0f)
                spacingDp = config.largeSpaceDp
                add(
                    AppStyle.tintedButton(
                        context,
                        R.drawable.cancel
                    ) { dismiss() },
                    VerticalAlignment.Top
                )
                add(
                    speedView,
                    VerticalAlignment.Top
                )
                // The weight of 1f gives this view the row's remaining width, and finish is its
                // completion callback.
                add(
                    RecordedTrackTachoView(context, ::finish),
                    VerticalAlignment.Center,
                    1f
                )
            }, LayoutParamConstants.fillFill)
        }.also { ViewLayoutParams(it).fillWidth().wrapHeight() })
        // A null location shows 0 km/h instead of keeping the last value.
        locationObserver = App.shared.locationObservable.bind(2000L) { location ->
            if (location != null) {
                // Converts m/s to km/h, so 5.0 m/s becomes 18.
                val kmh = (location.speed * 3.6f).roundToInt()
                speedView.text = kmhText(kmh)
            } else {
                speedView.text = kmhText(0)
            }
        }
        // Hidden until other code makes it visible.
        visibility = GONE
    }

    /**
     * Without this call, the shared observable keeps the observer and goes on updating this view.
     */
    fun dispose() {
        App.shared.locationObservable.observers.remove(locationObserver)
    }

    private fun lcdTextView() = TextView(context).apply {
        typeface = lcdTypeface
        setTextColor(Color.argb(255, 0, 64, 64))
    }

    /**
     * For example, 3 is shown as " 0", 7 as " 7" and 25 as "25". The number is drawn at 96dp,
     * followed by "km/h" at 16dp.
     */
    private fun kmhText(kmhInt: Int): Spannable {
        // Speeds below 4 km/h are shown as 0
        val kmh = if (kmhInt < 4) 0 else kmhInt
        return SpannableStringBuilder().apply {
            // Pad single digits with a leading space
            val text = if (kmh < 10) " $kmh" else kmh.toString()
            append(context, text, 96f)
            append(context, "km/h", 16f)
        }
    }

    private fun dismiss() {
        visibility = GONE
        onDismiss()
    }

    private fun finish(track: Track) {
        // An existing name is kept, and only an unnamed track gets the default.
        track.name = track.name ?: context.getString(R.string.recorded_track)
        val userTrack = UserTrack(track, TrackRecorder.shared().description)
        // The store write runs inside showProgress, and onTrackRecorded receives the stored item
        // only on success.
        context.showProgress(R.string.saving) {
            UserTracksStore.shared().addItem(userTrack)
        }.onSuccess { trackItem ->
            onTrackRecorded(trackItem, userTrack)
        }
    }
}

/**
 * Records the start offset before appending so that the size span covers only the new text. With
 * INCLUSIVE_EXCLUSIVE, text later inserted at the span's start takes this size, but text inserted
 * at its end does not.
 */
internal fun SpannableStringBuilder.append(context: Context, text: CharSequence, textSizeDp: Float) {
    val oldLength = length
    append(text)
    setSpan(
        AbsoluteSizeSpan(context.px(textSizeDp)),
        oldLength,
        oldLength + text.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
    )
}
