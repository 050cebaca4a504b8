/*
 * Wraps a task's Future in a TaskProgress dialog, or only reports its failure. Callers get dialog
 * timing, dismissal and error display without driving TaskProgress themselves.
 */
@file:JvmName("TaskProgressKt")

package de.ralrolix.androidutilkotlin

import android.content.Context
import de.ralrolix.kotlinutil.ServiceRegistry

fun <T> Context.showBackgroundTaskProgress(title: String?, f: (progress: TaskProgress) -> T): Future<T> =
    showProgress(title) { taskProgress -> Future.async { f(taskProgress) } }

fun <T> Context.showProgress(titleResId: Int, f: (progress: TaskProgress) -> Future<T>) =
    showProgress(getString(titleResId), f)

fun <T> Context.showProgress(title: String?, f: (progress: TaskProgress) -> Future<T>): Future<T> {
    val progress = TaskProgress(this).apply {
        this.title = title
    }

    // f is called before started, so the 250 ms dialog delay begins only once the future exists.
    val future = f(progress)
    progress.started()
    future.onSuccess { progress.completed() }
    future.onFailure { progress.failed(it) }
    return future
}

fun <T> Context.executeInBackgroundReportingErrors(f: Future<T>) {
    f.onFailure {
        // Uses the shared companion config and shows no dialog. Only errors that do not filter to
        // a user message are reported.
        val error = TaskProgress.config.filterError(this, it)
        if (error !is UserMessageException) {
            val errorReporter = ServiceRegistry.getOptional(ErrorReporter::class)
            errorReporter?.handleError(error)
        }
    }
}
