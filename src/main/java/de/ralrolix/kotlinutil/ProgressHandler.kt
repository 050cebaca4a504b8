package de.ralrolix.kotlinutil

/**
 * Progress and message are optional, and cancellation is read-only to
 * implementers' callers.
 */
interface ProgressHandler {

    var progressValue: Float?

    var message: String?

    val isCanceled: Boolean
}
