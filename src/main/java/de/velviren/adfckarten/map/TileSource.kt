/*
 * Describes the package tiles to osmdroid: source name Tiles, PNG images, configured tile size and
 * zoom range.
 */
package de.velviren.adfckarten.map

import de.velviren.adfckarten.Config
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase

internal class TileSource : BitmapTileSourceBase(
    "Tiles",
    Config.shared.minZoomLevel,
    Math.ceil(Config.shared.maxZoomLevelFractional).toInt(),
    Config.shared.tileSize,
    ".png"
)
