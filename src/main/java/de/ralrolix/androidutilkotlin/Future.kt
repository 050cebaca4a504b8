package de.ralrolix.androidutilkotlin

import android.os.Handler
import android.os.Looper

import java.util.ArrayList
import java.util.concurrent.ExecutorService

/**
 * Represent a future result of a long-running background operation.
 */
class Future<T> {

    /**
     * NOTE: This may be called on a different thread (not on main thread)!
     */
    interface Completion<T> {
        fun run(result:Result<T>)
    }

    /**
     * The result of the future. Setting it notifies all observers.
     */
    var result:Result<T>? = null
        set(r) {
            // The field is set before notifying, so observers see the new value. Setting null
            // notifies nobody. Setting and taking the observers happen under one lock, so an
            // observer added meanwhile on another thread runs exactly once.
            notifyObservers(synchronized(observers) { field = r; observers.toList() })
        }

    private val observers:MutableList<(Result<T>)->Unit> = ArrayList()
    private val handler = Handler(Looper.getMainLooper())

    constructor()

    constructor(value: T) {
        result = Result.Success(value)
    }

    constructor(error: Throwable) {
        result = Result.Failure(error)
    }

    fun observe(observer: (Result<T>)->Unit) {
        // An existing result is delivered immediately on the caller's thread. Later results arrive
        // on the setter's thread.
        synchronized(observers) { observers.add(observer); result }?.let(observer)
    }

    private fun notifyObservers(observers: List<(Result<T>)->Unit>) {
        result?.let{ result->
            observers.forEach{ observer->
                observer(result)
            }
        }
    }

    companion object Static {

        fun <T> async(executorService: ExecutorService? = null, f: ()->T): Future<T> {
            val future = Future<T>()
            future.async(executorService, f)
            return future
        }

    }
}
