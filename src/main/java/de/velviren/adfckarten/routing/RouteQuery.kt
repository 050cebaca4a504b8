package de.velviren.adfckarten.routing

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import de.ralrolix.androidutilkotlin.inBackground
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * A missing header gives false; only "true", in any case and with surrounding spaces trimmed,
 * gives true.
 */
private fun HttpURLConnection.getBooleanHeaderField(name: String): Boolean = getHeaderField(name)?.trim().equals("true", ignoreCase = true)
/**
 * Null when the header is missing or not an integer.
 */
private fun HttpURLConnection.getIntHeaderField(name: String): Int? = getHeaderField(name)?.trim()?.toIntOrNull()

/**
 * Query class to get a bicycle friendly route from one location to another.
 */
class RouteQuery(val context: Context, val start: GeoLocation, val end: GeoLocation) {

    /**
     * All callbacks are invoked on the main thread and only while the query is not canceled.
     */
    var onSuccess: (segment: Track.Segment, warning: Warning?) -> Unit = { _, _ -> }
    var onFailure: (message: String) -> Unit = { _ -> }
    var onProgress: (message: String) -> Unit = { _ -> }

    private var jobId: String? = null
    private var isCanceled = false

    /** Base URI to which the queries are sent */
    private val baseUri = Uri.parse(Config.shared.routing.serviceURL())

    /**
     * Handler for the main thread to call callbacks
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    enum class Warning {
        /** Route is partially not rideable. So the bike has to be carried for some ways */
        needsCarrying,
        /** Route is partially not ridable, but can be pushed */
        needsPushing;

        companion object {
            /**
             * Get warning from integer code
             * @param code code to convert.
             *
             * @return converted warning or null if the value is not known
             */
            fun fromCode(code: Int?): Warning? {
                // A null code returns null without matching.
                return when (code ?: return null) {
                    1 -> needsCarrying
                    2 -> needsPushing
                    else -> null
                }
            }
        }

        // Inverse of fromCode: 1 is needsCarrying, 2 is needsPushing.
        fun value(): Int = when(this) {
            needsCarrying->1
            needsPushing->2
        }
    }


    /**
     * Method to start the bike route query. After completion, either onSuccess or onFailure will be called.
     *
     * Note, that the calling instance must retain a reference to this instance to prevent garbage collection
     */
    fun execute() {
        // Resetting allows the same instance to run again.
        isCanceled = false
        // Builds e.g. findRoute?from=52.52%2C13.405&to=48.14%2C11.58, with the comma
        // percent-encoded by Uri.
        val uri = baseUri.buildUpon().appendPath("findRoute")
            .appendQueryParameter("from", "${start.latitude},${start.longitude}")
            .appendQueryParameter("to", "${end.latitude},${end.longitude}")
            .build()
        val url = URL(uri.toString())

        // Starting extra thread to access network
        inBackground {
            // Stays -1 if reading the response code throws.
            var status = -1
            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.doInput = true
                connection.requestMethod = "GET"
                connection.setRequestProperty("API-Key", Config.shared.routing.apiKey)
                // Sends only the language code of the default locale, e.g. "de".
                connection.setRequestProperty("Accept-Language", Locale.getDefault().language)

                status = connection.responseCode
                if (status in 200..299) {
                    val headerJobId = connection.getHeaderField("job-id")
                    // Kept so cancel() can address the job; if the header is absent, no poll
                    // starts and no callback fires.
                    jobId = headerJobId
                    headerJobId?.let {
                        // Back to main thread to send handler messages
                        post {
                            // Each poll starts its own background thread and connection, and the
                            // next poll is scheduled through the main-thread handler, so no thread
                            // waits between polls.
                            monitorJob(it)
                        }
                    }
                } else {
                    post {
                        onFailure("Server responded with error code $status")
                    }
                }
            } catch (e: Exception) {
                // Any exception is reported to the caller as the generic unreachable-server text,
                // not the exception message.
                Log.e(javaClass.name, "Error while connecting to routing service", e)
                post {
                    onFailure(context.getString(R.string.server_not_reachable))
                }
            } finally {
                // Runs on every path, including the failure callbacks.
                connection.disconnect()
            }
        }
    }

    fun cancel() {
        if (isCanceled) return
        isCanceled = true
        // Without a job id nothing has been queued on the server yet, so no cancel request is
        // sent.
        val jobId = this.jobId ?: return
        val uri = baseUri.buildUpon().appendPath("cancelJob")
            .appendQueryParameter("id", jobId)
            .build()
        val url = URL(uri.toString())

        inBackground {
            var status = -1

            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "GET"
                connection.setRequestProperty("API-Key", Config.shared.routing.apiKey)
                connection.setRequestProperty("Accept-Language", Locale.getDefault().language)

                status = connection.responseCode
                // A failed cancel is only logged; no callback is invoked.
                if (!(status in 200..299)) {
                    Log.e(javaClass.name, "Cancel job resulted in status code $status")
                }
            } catch (e: Exception) {
                Log.e(javaClass.name, "Error while canceling route query", e)
            } finally {
                connection.disconnect()
            }
        }
    }


    /**
     * Polls the status of the routing job identified by [jobId] until it is completed, canceled or failed.
     */
    private fun monitorJob(jobId: String) {
        val uri = baseUri.buildUpon().appendPath("jobStatus")
            .appendQueryParameter("id", jobId).build()
        val url = URL(uri.toString())

        // New thread.
        inBackground {
            var status = -1

            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.doInput = true
                connection.requestMethod = "GET"
                connection.setRequestProperty("API-Key", Config.shared.routing.apiKey)
                connection.setRequestProperty("Accept-Language", Locale.getDefault().language)

                status = connection.responseCode
                if (status in 200..299) {
                    val progressMessage = connection.getHeaderField("progress-message")
                    val isCompleted: Boolean = connection.getBooleanHeaderField("completed")
                    val isCanceled = connection.getBooleanHeaderField("is-canceled")
                    val error = connection.getHeaderField("error")

                    // Completion is checked first, so a completed job is delivered even if the
                    // cancel or error headers are also set.
                    if (isCompleted) {
                        val warning = connection.getIntHeaderField(
                            "warningCode"
                        )
                            .let { Warning.fromCode(it) }
                        // parse the file from the server
                        connection.inputStream.use { stream ->
                            try {
                                val gpx = GPX(stream)
                                val segment = gpx.tracks.firstOrNull()?.segments?.firstOrNull()
                                // A GPX file with no track or no segment throws here and is
                                // reported below as an invalid track; only the first segment of
                                // the first track is used.
                                checkNotNull(segment)

                                // Back on the main thread
                                post {
                                    onSuccess(segment, warning)
                                }
                            } catch (e: Exception) {
                                post {
                                    onFailure("Invalid track received from server")
                                }
                                // Leaves the background block without scheduling another poll; the
                                // finally block still disconnects.
                                return@inBackground
                            }
                        }
                    } else if (isCanceled) {
                        post {
                            onFailure("Canceled")
                        }
                    } else if (error != null) {
                        post {
                            onFailure(error)
                        }
                    } else {
                        if (progressMessage != null) {
                            post {
                                onProgress(progressMessage)
                            }
                        }
                        // schedule next monitoring
                        postDelayed(1000L) {
                            monitorJob(jobId)
                        }
                    }
                } else { // error status code
                    post {
                        onFailure("Server responded with error code $status")
                    }
                }
            } catch (e: Exception) { // error in connection
                Log.e(javaClass.name, "Error while monitoring route query", e)
                post {
                    onFailure(context.getString(R.string.server_not_reachable))
                }
            } finally { // always
                connection.disconnect()
            }
        }
    }

    /** Post a block on the main thread if the route query is not canceled */
    private fun post(block: () -> Unit) {
        // The flag is read when the block runs on the main thread, not when it is posted, so a
        // block that is already queued is still skipped if the flag is set before it runs.
        handler.post { if (!isCanceled) block() }
    }

    private fun postDelayed(delay: Long, block: () -> Unit) {
        handler.postDelayed({ if (!isCanceled) block() }, delay)
    }
}
