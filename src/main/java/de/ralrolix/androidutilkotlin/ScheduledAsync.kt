package de.ralrolix.androidutilkotlin

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Use this if you want to schedule something to run sometime in the future keeping track of the last time
 * it was scheduled and ignoring any blocks scheduled that were requested before something else was called.
 */
class ScheduledAsync(val f: () -> Unit) {

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var currentScheduledFuture: Future<*>? = null

    fun scheduleForRunning() {
        // cancel(false) drops a run that has not started yet but lets a running one finish. The
        // single thread keeps runs from overlapping.
        currentScheduledFuture?.cancel(false)
        currentScheduledFuture = executor.submit(f)

    }
}
