package de.velviren.adfckarten.tracks

/**
 * f runs only if condition holds; otherwise null is returned.
 */
fun <T> ifTrue(condition: Boolean, f: () -> T): T? =
    if (condition) f() else null
