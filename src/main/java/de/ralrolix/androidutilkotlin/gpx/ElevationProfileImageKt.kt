package de.ralrolix.androidutilkotlin.gpx

import android.graphics.Path
import android.graphics.PointF

/**
 * Path helpers that take a PointF instead of separate coordinates.
 */
internal fun moveTo(path: Path, p: PointF) {
    path.moveTo(p.x, p.y)
}

internal fun lineTo(path: Path, p: PointF) {
    path.lineTo(p.x, p.y)
}
