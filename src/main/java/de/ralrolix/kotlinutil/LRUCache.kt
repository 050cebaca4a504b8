/*
 * Bounds a map by a total size that objectSize computes for each value, and evicts the least
 * recently accessed entries once the total exceeds sizeLimit. Entries live in an access-ordered
 * LinkedHashMap. put and handleRemove keep currentSize equal to the sum of the stored sizes.
 * Eviction runs on insertion when automaticEnsureSize is set, or when a caller invokes
 * ensureSizeLimit. Each evicted key and element goes to disposeElement when one is given.
 */
package de.ralrolix.kotlinutil

class LRUCache<T>(
    private val objectSize: (T) -> Long,
    var sizeLimit: Long,
    /**
     * Can be NULL
     */
    private val disposeElement: ((key: Any, element: T) -> Void?)?,
    val automaticEnsureSize: Boolean
) : MutableMap<Any, T> {


    /**
     * Keeps the size computed at insertion, so removal subtracts exactly the amount that was
     * added.
     */
    private class CacheEntry<T>(
        var element: T,
        var size: Long,
    )

    private var currentSize = 0L

    /**
     * With access order set to true, each read or write moves its key to the end, so iteration
     * starts at the least recently used entry.
     */
    private inner class Store : LinkedHashMap<Any, CacheEntry<T>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, CacheEntry<T>>): Boolean {

            // LinkedHashMap calls this after inserting a new key and removes only the eldest
            // entry, so at most one entry is evicted per insertion.
            val shouldRemove =
                this@LRUCache.automaticEnsureSize && this@LRUCache.currentSize > this@LRUCache.sizeLimit
            if (shouldRemove) {
                this@LRUCache.handleRemove(eldest.key, eldest.value)
            }
            return shouldRemove
        }
    }

    private val store = Store()

    override fun put(key: Any, value: T): T? {

        // When a key is replaced, the old size is subtracted before the new size is added.
        // Example: with currentSize 10 and a key holding 4, a new value of size 6 gives 12.
        val size = objectSize(value)

        val oldCacheEntry = store[key]
        val oldElement = oldCacheEntry?.element
        if (oldCacheEntry != null) {
            currentSize -= oldCacheEntry.size
        }
        this.store[key] = CacheEntry(value, size)
        currentSize += size
        return oldElement
    }

    override fun get(key: Any): T? {
        // The read goes through the access-ordered store, so it counts as a use and delays
        // eviction of this entry.
        val element = this.store[key]?.element
        return element
    }

    override fun clear() {
        this.store.clear()
        // disposeElement is not called for the cleared entries.
        this.currentSize = 0
    }

    override fun containsKey(key: Any): Boolean {
        return this.store.containsKey(key)
    }

    override fun containsValue(value: T): Boolean {
        TODO("Not implemented")
    }

    override fun isEmpty(): Boolean {
        return this.store.isEmpty()
    }

    override fun putAll(from: Map<out Any, T>) {
        from.forEach {
            // Each pair goes through put, so its size is counted.
            put(it.key, it.value)
        }
    }

    override fun remove(key: Any): T? {
        TODO("Not implemented")
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Any, T>>
        get() = TODO("Not implemented")

    override val keys: MutableSet<Any>
        get() = store.keys

    override val size: Int
        get() = store.size

    override val values: MutableCollection<T>
        get() = TODO("Not implemented")

    // Snapshot of the keys, so entries can be removed while iterating
    private val storedKeys: Iterable<Any>
        get() = ArrayList(this.store.keys)

    /**
     * Removes keys from the eldest onward until the total is at or below the limit or no keys
     * remain. Example: with limit 10 and A=4, B=5, C=3 stored in that order, the total is 12.
     * Removing A leaves 8, and the loop stops.
     */
    fun ensureSizeLimit() {

        if (this.currentSize > this.sizeLimit) {
            // Iterates a snapshot, so removing from the store does not disturb the iteration.
            val iterator = this.storedKeys.iterator()


            while (this.currentSize > this.sizeLimit && iterator.hasNext()) {

                val key = iterator.next()

                val oldElement = this.store[key]
                this.store.remove(key)
                handleRemove(key, oldElement)
            }
        }
    }

    private fun handleRemove(key: Any, cacheEntry: CacheEntry<T>?) {
        // A null entry has nothing to dispose or subtract.
        cacheEntry ?: return
        this.disposeElement?.invoke(key, cacheEntry.element)

        this.currentSize -= cacheEntry.size
    }

}
