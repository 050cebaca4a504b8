/*
 * Turns a JSON array of styled text runs into an Android Spannable. Each object holds its text
 * under "t", the bold and italic flags under "b" and "i", a color name under "c" and a list marker
 * under "lm". Runs are split at newlines, and each line gets its own color and style spans. Two
 * flags carried across runs decide whether a line break, and a half-height blank line, go in
 * before the next text. Newlines at either end are stripped at the end.
 */
package de.velviren.adfckarten.misc

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.kotlinutil.optStringOrNull
import de.ralrolix.kotlinutil.processObjects
import org.json.JSONArray

internal class Parser(val spans: JSONArray) {

	fun parse(): Spannable {
		val ssb = SpannableStringBuilder()

		// lineStart means the last text ended in a newline, so a break is still owed before the
		// next text. paragraphStart means the next line opens a paragraph.
		var lineStart = false
		var paragraphStart = false

		spans.processObjects { span ->
			val bold = span.optBoolean("b", false)
			val italic = span.optBoolean("i", false)
			val isList = span.optStringOrNull("lm") == "l"
			val text = span.optString("t", "")
			if (lineStart && ! isList) {
				// A non-list span following a line break starts a paragraph
				paragraphStart = true
			}

			val typefaceSpan =
				if (bold && italic) StyleSpan(Typeface.BOLD_ITALIC)
				else if (bold) StyleSpan(Typeface.BOLD)
				else if (italic) StyleSpan(Typeface.ITALIC)
				else StyleSpan(Typeface.NORMAL)

			val colorName = span.optStringOrNull("c")
			// Any other color name, or a missing one, falls back to the content text color.
			val colorSpan =
				if (colorName == "red") ForegroundColorSpan(AppStyle.config.negativeColor)
				else if (colorName == "blue") ForegroundColorSpan(Color.BLUE)
				else ForegroundColorSpan(AppStyle.config.contentTextColor)

			var start = 0
			// For the text "a\nb" with nothing before it, the loop appends "a" with no break, sets
			// lineStart and then stops. The tail code then appends '\n' and "b".
			while (true) {
				val index = text.indexOf('\n', start)
				if (index < 0) break
				// New instances for each line: setting a span that is already set only moves it.
				val line = arrayOf(ForegroundColorSpan(colorSpan.foregroundColor), StyleSpan(typefaceSpan.style))

				if (lineStart) ssb.append('\n')
				if (lineStart && paragraphStart) {
					val b = ssb.length
					ssb.append("\n")
					// Shrinking this extra newline to half size makes the gap between paragraphs
					// half a line high.
					ssb.setSpan(RelativeSizeSpan(.5f), b, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
					paragraphStart = false
				}
				val b = ssb.length
				ssb.append(text.substring(start, index))
				for (sp in line) ssb.setSpan(sp, b, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
				lineStart = true
				start = index + 1
			}

			if (start < text.length) {
				if (lineStart) ssb.append('\n')
				if (lineStart && paragraphStart) {
					val b = ssb.length
					ssb.append('\n')
					ssb.setSpan(RelativeSizeSpan(.5f), b, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
					paragraphStart = false
				}
				// The last piece can use the run's own span objects, because they are created new
				// for each run and set only here.
				val line = arrayOf(colorSpan, typefaceSpan)
				val b = ssb.length
				ssb.append(text.substring(start))
				for (sp in line) ssb.setSpan(sp, b, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
				// Text that does not end in a newline leaves lineStart false, so the next run
				// continues on the same line.
				lineStart = false
			}
		}

		// Trim at start
		while (0 < ssb.length) {
			// Leading newlines are removed one at a time until some other character comes first or
			// the builder is empty.
			if (ssb[0] == '\n') {
				ssb.delete(0, 1)
				continue
			}
			break
		}
		// Trim at end
		while (0 < ssb.length) {
			if (ssb[ssb.length - 1] == '\n') {
				ssb.delete(ssb.length - 1, ssb.length)
				continue
			}
			break
		}
		return ssb
	}
}
