/*
 * Small shared helpers: joining optional strings, a short toast prefixed with "Not implemented
 * yet:", a cancel icon button, horizontal page padding, and the app's private data directory.
 */
package de.velviren.adfckarten.misc

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.velviren.adfckarten.R
import java.io.File

/**
 * Null parts are skipped without a separator, so ["a", null, "b"] joined with ", " gives "a, b". A
 * separator goes in only once the buffer has text, so a leading empty string adds none.
 */
fun List<String?>.join(separator: String): String {
	val buffer = StringBuilder()
	for (part in this) {
		if (part == null) continue
		if (0 < buffer.length) buffer.append(separator)
		buffer.append(part)
	}
	return buffer.toString()
}

fun Context.notImplemented(message: String) {
	Toast.makeText(this, "Not implemented yet: $message", Toast.LENGTH_SHORT).show()
}

fun cancelButton(context: Context, action: () -> Unit): ImageButton {
	val button = AppStyle.tintedButton(context, R.drawable.cancel, AppStyle.config.contentTintColor, action)
	button.isFocusable = false
	return button
}

fun View.setPageContentPadding() {
	setPaddingDp(AppStyle.config.pageMarginDp, 0F, AppStyle.config.pageMarginDp, 0F)
}

/**
 * noBackupFilesDir exists from API 21 on and is left out of automatic backup. Older devices fall
 * back to filesDir.
 */
fun Context.internalDataDir(): File =
		if (Build.VERSION.SDK_INT >= 21) this.noBackupFilesDir
		else this.filesDir
