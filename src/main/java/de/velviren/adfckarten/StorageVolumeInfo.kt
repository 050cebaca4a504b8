/*
 * Pairs a storage directory with the name displayed for it.
 */
package de.velviren.adfckarten

import java.io.File

class StorageVolumeInfo(val dir: File, val name: String)
