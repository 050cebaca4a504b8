/*
 * Combinators on Future built on its observe callback. onSuccess, onFailure and finally register
 * observers and return the same Future, so calls can be chained. then, map and chain each return a
 * new Future that is completed from this one's Result. async runs work on the background executor
 * and posts the Result to the main looper, and await blocks the calling thread until some observer
 * is notified.
 */
package de.ralrolix.androidutilkotlin

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Semaphore

fun <T> Future<T>.onSuccess(f: (T) -> Unit) = apply {
    observe { r ->
        if (r is Result.Success) {
            f(r.value)
        }
    }
}

fun <T> Future<T>.onFailure(f: (Throwable) -> Unit) = apply {
    observe { r ->
        if (r is Result.Failure) {
            f(r.error)
        }
    }
}

/**
 * Runs for both success and failure, since the Result is ignored.
 */
fun <T> Future<T>.finally(f: () -> Unit) = apply {
    observe { f() }
}

fun <T, V> Future<T>.then(f: (T) -> V) = Future<V>().apply {
    // it.map(f) applies f to a success value; the new Future receives whatever Result that map
    // produces.
    this@then.observe { this.result = it.map(f) }
}

/**
 * On success, the Future returned by f decides the outcome; on failure, f is never called and the
 * same error is passed on.
 */
fun <T, V> Future<T>.chain(f: (T) -> Future<V>) = Future<V>().apply {
    this@chain.onSuccess {
        f(it).observe { r ->
            result = r
        }
    }
    this@chain.onFailure { result = Result.Failure(it) }
}

/**
 * Waits on a semaphore released by an observer, then returns the success value or throws the
 * failure's error. If the result is still null after waking, it throws IllegalStateException.
 */
fun <T> Future<T>.await(): T {
    val s = Semaphore(0)
    observe { s.release() }
    s.acquire()
    val futureResult = result
    if (futureResult is Result.Success) {
        return futureResult.value
    } else if (futureResult is Result.Failure) {
        throw futureResult.error
    }
    throw IllegalStateException("result is null")
}

/**
 * f runs through inBackground, but the Result is set through a main-looper Handler, so observers
 * fire on the main thread. A throw from f becomes a Failure and does not escape the background
 * task.
 */
fun <T> Future<T>.async(executorService: ExecutorService? = null, f: () -> T) {
    val handler = Handler(Looper.getMainLooper())
    inBackground(executorService) {
        try {
            val r = f()
            handler.post { result = Result.Success(r) }
        } catch (t: Throwable) {
            handler.post { result = Result.Failure(t) }
        }
    }
}

/**
 * Inline variant of then; crossinline is needed because block is called from inside the observer
 * lambda, not directly in this function.
 */
inline fun <T, U> Future<T>.map(crossinline block: (T) -> U): Future<U> {
    val result = Future<U>()
    observe { result.result = it.map { block(it) } }
    return result
}
