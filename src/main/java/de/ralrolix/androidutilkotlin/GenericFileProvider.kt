package de.ralrolix.androidutilkotlin

import androidx.core.content.FileProvider

/**
 * Dummy class only to have a unique name for ContentProvider
 */
class GenericFileProvider : FileProvider()
