/*
 * Mutable observable value: setting a value equal to the current one by == notifies nobody.
 */
package de.ralrolix.kotlinbase

/**
 * Setting a different value notifies the observers; signalChange() notifies them without a change.
 */
class Property<T>(initialValue: T) : Observable<T>() {
    override var value: T = initialValue
        set(newValue) {
            if (field == newValue) return
            field = newValue
            notifyObservers()
        }

    fun signalChange() {
        notifyObservers()
    }
}
