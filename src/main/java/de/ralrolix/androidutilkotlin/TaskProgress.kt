/*
 * Shows a progress dialog for a background task and turns a failure into an error dialog and an
 * optional report. Title, message and progressValue can be set from any thread, and each change is
 * posted to a main-looper Handler that updates the ProgressDialog. started schedules the dialog to
 * appear after 250 ms. completed or failed then mark the task finished and dismiss the dialog, and
 * failed passes the error to a Config.
 */
package de.ralrolix.androidutilkotlin

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import de.ralrolix.kotlinutil.ProgressHandler
import de.ralrolix.kotlinutil.ServiceRegistry
import java.net.UnknownHostException
import java.text.NumberFormat
import javax.net.ssl.SSLHandshakeException
import kotlin.math.roundToInt

class TaskProgress(val context: Context) : ProgressHandler {

    /**
     * Error-handling policy. Subclass it and assign it to the companion config to change handling
     * for every TaskProgress created afterwards.
     */
    open class Config {
        open fun handleError(context: Context, error: Throwable, sendReport: Boolean) {
            val errorToReport = filterError(context, error)
            showErrorDialog(context, errorToReport)

            // User messages are shown but never reported. Other errors are reported only if an
            // ErrorReporter is registered.
            if (sendReport && (errorToReport !is UserMessageException)) {
                val errorReporter = ServiceRegistry.getOptional(ErrorReporter::class)
                errorReporter?.handleError(errorToReport)
            }
        }

        open fun showErrorDialog(context: Context, error: Throwable) {
            try {
                val builder = AlertDialog.Builder(context).apply {
                    setIcon(android.R.drawable.ic_dialog_alert)
                    if (error is UserMessageException) {
                        error.title?.let { setTitle(it) }
                    } else {
                        setTitle(R.string.error)
                    }
                    setMessage(error.localizedMessage)
                    setPositiveButton("OK") { _, _ -> }
                }
                builder.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e(this.javaClass.name, "Cannot show error dialog", e)
            }
        }

        /**
         * Unknown-host and TLS handshake failures become a server-not-reachable message. All other
         * errors pass through unchanged.
         */
        open fun filterError(context: Context, error: Throwable) = when (error) {
            is UnknownHostException, is SSLHandshakeException -> UserMessageException(context, R.string.server_not_reachable)
            else -> error
        }
    }

    override val isCanceled: Boolean
        get() = false

    companion object {
        var config = Config()
    }

    /**
     * Copied at construction, so reassigning the companion config later leaves this instance with
     * its old value.
     */
    var config = TaskProgress.config

    override var message: String? = null
        set(value) {
            field = value
            updateMessage()
        }

    /**
     * A fraction from 0 to 1, or null for indeterminate. It is volatile because the main-thread
     * runnable reads it while it may be set from another thread.
     */
    override
    @Volatile var progressValue: Float? = null
        set(value) {
            field = value
            updateProgress()
        }

    var title: String? = null
        set(value) {
            field = value
            updateTitle()
        }

    val progressDialog: ProgressDialog = ProgressDialog(context).apply {
        max = 100
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        isIndeterminate = true
        setProgressNumberFormat(null)
        setProgressPercentFormat(null)
        setCancelable(false)
        setMessage(" ")
    }

    val handler = Handler(Looper.getMainLooper())

    private var finished = false

    /**
     * Reads progressValue when it runs, not when it was posted. For example, 0.374 becomes 37
     * percent, and null switches back to indeterminate.
     */
    private val updateProgress = Runnable {
        progressValue.let {
            if (it != null) {
                progressDialog.isIndeterminate = false
                progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance())
                progressDialog.progress = (100 * it).roundToInt()
            } else {
                progressDialog.isIndeterminate = true
                progressDialog.setProgressPercentFormat(null)
                progressDialog.progress = -1
            }
        }
        progressDialog.setMessage(message)
    }

    fun started() {
        // Show progress dialog only if task takes longer than 250 ms
        handler.postDelayed({
            // finished is only read and written in main-looper callbacks. A task that completes
            // within 250 ms therefore never shows the dialog.
            if (!this.finished) {
                try {
                    this.progressDialog.show()
                } catch (e: Throwable) {
                }
            }
        },
            250
        )
    }

    fun completed() {
        handler.post {
            this.finished = true
            if (this.progressDialog.isShowing) {
                try {
                    this.progressDialog.dismiss()
                } catch (e: Throwable) {
                }
            }
        }
    }

    fun failed(error: Throwable) {
        // The error is logged at once on the calling thread. Dismissal and error handling wait for
        // the main thread.
        Log.e(this.javaClass.name, "Error in background task", error)
        handler.post {
            this.finished = true
            if (this.progressDialog.isShowing) {
                try {
                    this.progressDialog.dismiss()
                } catch (e: Throwable) {
                }
            }
            this.config.handleError(this.context, error, true)
        }
    }


    private fun updateTitle() {
        val title = this.title
        handler.post {
            progressDialog.setTitle(title)
        }
    }

    private fun updateMessage() {
        val message = this.message
        handler.post {
            progressDialog.setMessage(message)
        }
    }

    private fun updateProgress() {
        // Removing the pending runnable first keeps at most one queued. Rapid progress updates
        // then collapse into one redraw with the latest value.
        handler.removeCallbacks(updateProgress)
        handler.post(updateProgress)
    }
}
