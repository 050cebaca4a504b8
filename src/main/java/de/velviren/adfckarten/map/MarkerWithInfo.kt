/*
 * Implemented by map markers that can show their own information.
 */
package de.velviren.adfckarten.map

interface MarkerWithInfo {
	fun showMarkerInfo()
}
