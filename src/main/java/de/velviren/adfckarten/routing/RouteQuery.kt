package de.velviren.adfckarten.routing

import java.net.HttpURLConnection

/**
 * A missing header gives false; only "true", in any case and with surrounding spaces trimmed,
 * gives true.
 */
private fun HttpURLConnection.getBooleanHeaderField(name: String): Boolean = getHeaderField(name)?.trim().equals("true", ignoreCase = true)
/**
 * Null when the header is missing or not an integer.
 */
private fun HttpURLConnection.getIntHeaderField(name: String): Int? = getHeaderField(name)?.trim()?.toIntOrNull()
