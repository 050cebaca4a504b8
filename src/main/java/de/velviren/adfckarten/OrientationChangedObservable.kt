/*
 * Sends one orientation-change event both to java.util.Observable observers and to watchers of a
 * Unit property.
 */
package de.velviren.adfckarten

import de.ralrolix.kotlinbase.Property
import java.util.Observable

class OrientationChangedObservable: Observable() {
	companion object {
		val shared = OrientationChangedObservable()
	}

	val asProperty = Property(Unit)

	fun postNotification() {
		setChanged()
		notifyObservers()

		asProperty.signalChange()
	}
}
