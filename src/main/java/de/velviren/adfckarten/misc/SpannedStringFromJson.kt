/*
 * Builds a Spannable by running a new Parser over the given JSON span array.
 */
package de.velviren.adfckarten.misc

import android.text.Spannable
import org.json.JSONArray

fun Spannable(fromJson: JSONArray): Spannable = Parser(fromJson).parse()
