/*
 * A type that writes itself into an Encoder under keys.
 */
package de.ralrolix.kotlinbase

interface Encodable {
    fun encode(encoder: Encoder)
}
