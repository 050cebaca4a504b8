package de.velviren.adfckarten

import android.content.Context
import androidx.annotation.RequiresApi
import java.io.File

/**
 * The null type returns the base directories; entries are null for unavailable volumes.
 */
@RequiresApi(19)
internal fun Context.externalFilesDirs(): Array<File?> = getExternalFilesDirs(null)
