/*
 * Small Android helpers for threading and simple dialogs. inBackground hands work to a shared
 * single background thread unless another executor is given. onMainSync runs a block on the main
 * looper and blocks the caller until it finishes, passing any throwable back to it. The other
 * functions check the current thread, show alert or confirm dialogs, and start activities with a
 * dialog as fallback when no activity can handle the intent. The three confirm overloads all end
 * in the five-argument version, which builds the dialog.
 */
package de.ralrolix.androidutilkotlin

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/**
 * One thread serves every inBackground call that passes no executor, so those tasks run one after
 * another in submit order.
 */
private val defaultBackgroundExecutorService = Executors.newSingleThreadExecutor { r ->
    val result = Thread(r)
    // MAX_PRIORITY is 10, so the thread runs at priority 5.
    result.priority = Thread.MAX_PRIORITY - 5
    result
}

/**
 * submit wraps r in a Future that is thrown away here, so an exception from r is kept in that
 * Future and never reaches the caller.
 */
fun inBackground(executorService: ExecutorService? = null, r: () -> Unit) {
    (executorService ?: defaultBackgroundExecutorService).submit(r)
}

fun onMainSync(r: () -> Unit) {
    // When the caller is already on the main thread the block runs directly, because posting and
    // then waiting would block the main looper that has to run it.
    if (Looper.getMainLooper() == Looper.myLooper()) return r()
    val s = Semaphore(0)
    var t: Throwable? = null
    Handler(Looper.getMainLooper()).post {
        try {
            r()
        } catch (x: Throwable) {
            // The throwable is stored rather than thrown so the posted runnable still reaches
            // release and the waiting thread wakes up.
            t = x
        }
        s.release()
    }
    // Blocks the calling thread until the posted block has run on the main thread, then rethrows
    // its failure, if any, on the calling thread.
    s.acquire()
    t?.let { throw it }
}

fun assertOnUIThread() {
    // check throws IllegalStateException with this message when the caller is not on the main
    // looper's thread.
    check(Looper.getMainLooper() == Looper.myLooper()) { "Must be on UI thread" }
}

fun Context.message(@StringRes messageResId: Int) {
    message(getString(messageResId))
}

/**
 * Alert dialog whose single OK button only closes it.
 */
fun Context.message(message: String) {
    AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setPositiveButton(getString(android.R.string.ok)) { _, _ -> }
        .show()
}

fun Context.confirm(
    @StringRes messageResId: Int,
    positiveButtonTitle: String = getString(android.R.string.ok),
    negativeButtonTitle: String = getString(android.R.string.cancel),
    confirmedAction: () -> Unit,
) {
    // Resolves the string resource and hands off to the CharSequence overload.
    confirm(getString(messageResId), positiveButtonTitle, negativeButtonTitle, confirmedAction)
}

fun Context.confirm(
    message: CharSequence,
    positiveButtonTitle: String = getString(android.R.string.ok),
    negativeButtonTitle: String = getString(android.R.string.cancel),
    confirmedAction: () -> Unit,
) {
    // Passes null for rejectedAction, so the Cancel button only closes the dialog.
    confirm(message, positiveButtonTitle, negativeButtonTitle, confirmedAction, null)
}

fun Context.confirm(
    message: CharSequence,
    positiveButtonTitle: String = getString(android.R.string.ok),
    negativeButtonTitle: String = getString(android.R.string.cancel),
    confirmedAction: () -> Unit,
    rejectedAction: (() -> Unit)? = null,
) {
    // Only the positive button runs confirmedAction; the negative button runs rejectedAction if
    // one was given.
    AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.confirm)).setMessage(message)
        .setPositiveButton(positiveButtonTitle) { _, _ -> confirmedAction() }
        .setNegativeButton(negativeButtonTitle) { _, _ ->
            rejectedAction?.let { it() }
        }
        .show()
}

fun Context.startActivitySafely(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.confirm))
            .setMessage(R.string.action_not_available_on_device)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }
}
