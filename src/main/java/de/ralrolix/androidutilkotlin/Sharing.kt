/*
 * Sends content through the system share chooser. One overload writes a file into the cache
 * directory under a progress dialog and shares it as a FileProvider URI. The other shares plain
 * text directly.
 */
package de.ralrolix.androidutilkotlin

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Shares a file using the Android share action.
 */
fun Activity.share(
    subject: String,
    mimeType: String,
    fileName: String,
    createFile: (OutputStream) -> Unit,
    extraText: String? = null
) {
    // A cached file with the same name is overwritten.
    val file = File(cacheDir, fileName)

    showProgress(getString(R.string.exporting)) {
        Future.async {
            // showProgress wraps this future, so a failure reaches TaskProgress.failed and shows
            // an error dialog.
            FileOutputStream(file).use { out -> createFile(out) }
        }
    }.onSuccess {
        // The authority is the package name plus ".provider". getUriForFile throws unless a
        // FileProvider with that authority is declared.
        val fileUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", file)

        Intent(Intent.ACTION_SEND).also { intent ->
            intent.type = mimeType
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            if (extraText != null) {
                intent.putExtra(Intent.EXTRA_TEXT, extraText)
            }
        }.let {
            startActivity(Intent.createChooser(it, getString(R.string.send)))
        }
    }
}

fun Activity.share(subject: String, body: String) {
    Intent(Intent.ACTION_SEND).also { intent ->
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.type = "text/plain"
    }.let {
        startActivity(Intent.createChooser(it, this.getString(R.string.send)))
    }
}
