/*
 * Exception whose message and optional title are read from the Context's resources when it is
 * built. toString returns only the message, or an empty string if the message is null.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import androidx.annotation.StringRes

/**
 * [RuntimeException] with [title] and [message] to be shown to the user.
 */
class UserMessageException: RuntimeException {

    /**
     * Every constructor except the last one sets the title to R.string.error.
     */
    val title: String?

    constructor(context: Context, message: String): super(message) {
        title = context.getString(R.string.error)
    }

    constructor(context: Context, message: String, cause: Throwable): super(message, cause) {
        title = context.getString(R.string.error)
    }

    constructor(context: Context, @StringRes messageResId: Int): super(context.getString(messageResId)) {
        title = context.getString(R.string.error)
    }

    constructor(context: Context, @StringRes messageResId: Int, cause: Throwable): super(context.getString(messageResId), cause) {
        title = context.getString(R.string.error)
    }

    /**
     * A null titleId leaves the title null instead of using the default error title.
     */
    constructor(context: Context, @StringRes titleId: Int?, @StringRes messageId: Int): super(context.getString(messageId)) {
        title = titleId?.let { context.getString(it) }
    }

    override fun toString() = message ?: ""
}
