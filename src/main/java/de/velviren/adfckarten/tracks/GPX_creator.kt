/*
 * Writes a GPX to a stream with a fixed creator name.
 */
package de.velviren.adfckarten.tracks

import de.ralrolix.kotlinutil.gpx.GPX
import java.io.OutputStream

fun GPX.write(toOutputStream: OutputStream) = write("Example Vendor Cycle Map Viewer (Android)", toOutputStream)
