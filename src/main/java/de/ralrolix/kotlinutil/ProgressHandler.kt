package de.ralrolix.kotlinutil

/**
 * Progress is optional, the message is always present, and cancellation is read-only to
 * implementers' callers.
 */
interface ProgressHandler {

    var progressValue: Float?

    var message: String

    val isCanceled: Boolean
}
