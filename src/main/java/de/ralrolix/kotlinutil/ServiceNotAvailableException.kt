/*
 * Unchecked exception thrown when a requested service has not been registered.
 */
package de.ralrolix.kotlinutil

class ServiceNotAvailableException : RuntimeException()
