/*
 * Holds either a value or a Throwable. map transforms only a success and passes a failure's error
 * through unchanged.
 */
package de.ralrolix.androidutilkotlin

sealed class Result<T> {
    class Success<T>(val value: T) : Result<T>()
    class Failure<T>(val error: Throwable) : Result<T>()
    fun <V> map(f: (T) -> V): Result<V> {
        return when (this) {
            is Success -> Success(f(value))
            is Failure -> Failure(error)
        }
    }

}
