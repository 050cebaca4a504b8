/*
 * Prints a greeting, then the program arguments joined with commas.
 */
package de.ralrolix.kotlinutil

fun main(args: Array<String>) {
    println("Hello World!")

    println("Program arguments: ${args.joinToString()}")
}
