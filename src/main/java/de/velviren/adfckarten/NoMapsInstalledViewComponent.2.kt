package de.velviren.adfckarten

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import de.velviren.adfckarten.map.InstalledMaps

fun InstalledMaps.noMapsInstalledViewVisibility(): Int {
	return if (this.maps.size == 0) View.VISIBLE else View.GONE
}

fun backgroundDrawable(context: Context, width: Int, height: Int): Drawable {
	// Square sizes, where width equals height, fall through to the portrait drawable.
	return if (width > height)
		context.resources.getDrawable(R.drawable.no_map_installed_landscape)
	else
		context.resources.getDrawable(R.drawable.no_map_installed_portrait)
}
