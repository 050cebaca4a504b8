/*
 * Something that can be released, and addTo hands it to a DisposeBag.
 */
package de.ralrolix.kotlinbase

interface Disposable {
    fun dispose()

    fun addTo(bag: DisposeBag) {
        bag.add(this)
    }
}
