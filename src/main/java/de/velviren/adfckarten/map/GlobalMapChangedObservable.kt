/*
 * A process-wide java.util.Observable reached through shared, whose observers are notified with no
 * argument.
 */
package de.velviren.adfckarten.map

import java.util.Observable

/**
 * Tells that the installed maps or their folder changed, so the map tiles must be read anew.
 */
class GlobalMapChangedObservable : Observable() {
	companion object Static {
		val shared = GlobalMapChangedObservable()
	}

	fun postNotification() {
		// notifyObservers does nothing unless setChanged was called first.
		setChanged()
		notifyObservers()
	}
}
