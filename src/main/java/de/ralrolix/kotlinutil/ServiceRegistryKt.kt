package de.ralrolix.kotlinutil

/**
 * Returns the service registered for this class, or null.
 */
fun <T : Any> Class<T>.shared() : T? {
    // Only finds services registered with register(Class, service), not those registered by
    // KClass.
    return ServiceRegistry.get(this)
}
