/*
 * Runtime exception that carries an optional detail text alongside its message.
 */
package de.ralrolix.kotlinutil

class DetailedException(override val message: String, val detail: String?): RuntimeException(message)
