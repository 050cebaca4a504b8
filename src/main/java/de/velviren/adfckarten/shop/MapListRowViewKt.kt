@file:JvmName("MapListRowViewKt")

package de.velviren.adfckarten.shop

import java.text.DecimalFormat

/**
 * Rounds to whole kilometers with DecimalFormat's default half-even mode, e.g. 12.5 gives "12 km".
 */
internal val distanceFormatter = DecimalFormat("0 km")
