@file:JvmName("RegionAreasOverlayManagerKt")

package de.velviren.adfckarten.map

import android.content.Context
import de.velviren.adfckarten.base.RegionAreas
import org.osmdroid.views.overlay.Polyline

/**
 * Builds a new outline overlay on every call. The result is not cached.
 */
fun RegionAreas.RegionArea.overlay(context: Context): Polyline {
    return RegionPolyline(context, this)
}
