/*
 * Declares one shared Event instance, identified by its singleton type.
 */
package de.ralrolix.androidutilkotlin

import de.ralrolix.kotlinbase.Event

object OrientationChangeEvent : Event()
