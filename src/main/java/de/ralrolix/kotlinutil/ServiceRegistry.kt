/*
 * Keeps one shared instance per class in a process-wide object, with KClass and Java Class
 * registrations in separate maps, so a service stored under one kind of key is not found through
 * the other. Registering again under the same key replaces the earlier instance.
 */
package de.ralrolix.kotlinutil

import kotlin.reflect.KClass

object ServiceRegistry {

    private val registeredServices: MutableMap<KClass<*>, Any> = mutableMapOf()
    private val registeredJavaServices: MutableMap<Class<*>, Any> = mutableMapOf()

    fun <T> register(clazz: Class<T>, service: T) {
        registeredJavaServices[clazz] = service as Any
    }

    fun <T : Any> register(kclass: KClass<T>, service: T) {
        registeredServices[kclass] = service
    }

    /**
     * Keyed by the instance's runtime class, so it is found only by that exact class and not by a
     * supertype or interface.
     */
    fun <T : Any> register(service: T) {
        register(service.javaClass.kotlin, service)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(kclass: KClass<T>): T {
        // An absent key throws instead of returning null as getOptional does.
        return registeredServices[kclass] as? T ?: throw ServiceNotAvailableException()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOptional(kclass: KClass<T>): T? {
        return registeredServices[kclass] as? T
    }

    fun <T : Any> remove(kclass: KClass<T>) {
        registeredServices.remove(kclass)
    }

    inline fun <reified T : Any> getOptional(): T? = getOptional(T::class)

    inline fun <reified T : Any> remove() = remove(T::class)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(clazz: Class<T>): T? {
        return registeredJavaServices[clazz] as? T
    }

}

/**
 * Returns the service registered for this class, or null.
 */
fun <T : Any> Class<T>.shared() : T? {
    return ServiceRegistry.get(this)
}
