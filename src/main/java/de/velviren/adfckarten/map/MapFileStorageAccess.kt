/*
 * Guards map file access with a shared counter and a blocking flag, both changed only under the
 * object's lock. Regular operations run side by side; a blocking phase can start only when none
 * are running, and while it lasts new operations fail at once instead of waiting.
 */
package de.velviren.adfckarten.map

import android.content.Context
import de.ralrolix.androidutilkotlin.UserMessageException
import de.velviren.adfckarten.R

object MapFileStorageAccess {
    private var operationsBlocked: Boolean = false
    private var currentOperationsCount: Int = 0

    fun <T> performOperation(context: Context, block: () -> T): T {
        synchronized(this) {
            if (operationsBlocked) {
                throw UserMessageException(
                    context,
                    R.string.action_not_possible_at_this_time,
                )
            }

            currentOperationsCount++
        }

        // The block runs outside the lock, and the finally step decrements the counter even when
        // the block throws.
        try {
            return block()
        } finally {
            synchronized(this) {
                currentOperationsCount--
            }
        }
    }

    fun beginBlockingOperations() {
        synchronized(this) {
            // do not nest, and only block when no operation is running
            if (operationsBlocked || currentOperationsCount > 0) {
                throw IllegalStateException()
            }
            operationsBlocked = true
        }
    }

    /**
     * Clears the flag whether or not blocking was begun.
     */
    fun finishBlockingOperations() {
        synchronized(this) {
            operationsBlocked = false
        }
    }
}
