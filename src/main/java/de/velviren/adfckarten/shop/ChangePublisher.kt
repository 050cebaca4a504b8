/*
 * Acts as the shop's change hub: it keeps a list of subscribers and notifies them of purchases,
 * installed maps, product details, installed code-track packages and per-map progress. Progress
 * objects come from newProgress. Publishing one stores it under its Map key, and publishing null
 * removes that key. Adding or removing subscribers and publishing purchases must happen on the
 * main thread, otherwise IllegalStateException is thrown. One shared instance lives in the
 * companion object.
 */
package de.velviren.adfckarten.shop

import android.os.Looper
import de.ralrolix.kotlinbase.Disposable
import de.velviren.adfckarten.map.Map

class ChangePublisher {
    data class Progress(val message: String, val valuePercent: Int)
    /**
     * cancel only sets isCanceled; the object keeps its message and percent and stays in
     * progressMap until null is published for its map.
     */
    inner class Progress2 {
        var message: String? = null
        var valuePercent: Int? = null
        var isCanceled = false

        fun cancel() {
            isCanceled = true
        }
    }


    private val progressMap = mutableMapOf<Map, Progress2>()


    fun newProgress(): Progress2 {
        return Progress2()
    }

    /**
     * Returns null when nothing was published for this id and version, or after null was published
     * for it.
     */
    fun currentProgress(mapId: String, version: Float): Progress2? {
        return progressMap[Map(mapId, version)]
    }

    fun cancelProgressWhere(predicate: (mapId: String) -> Boolean) {
        // filter copies the matching keys into a list first, because publishProgressChanged
        // removes entries from progressMap inside this loop.
        for (map in progressMap.keys.filter { predicate(it.id) }) {
            // A null progress removes the entry and tells subscribers the progress has ended.
            progressMap[map]?.cancel()
            publishProgressChanged(map, null)
        }
    }

    interface Subscriber {
        fun onProgressChanged(map: Map, progress: Progress2?) {}
        fun onPurchasesChanged() {}
        fun onInstalledMapsChanged() {}
        fun onProductDetailsChanged() {}
        fun onInstalledCodeTrackPackagesChanged() {}
    }

    private val subscribers = mutableListOf<Subscriber>()

    fun addSubscriber(subscriber: Subscriber): Disposable {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not on main thread")
        subscribers.add(subscriber)
        return object : Disposable {
            override fun dispose() {
                subscribers.remove(subscriber)
            }
        }
    }

    fun removeSubscriber(subscriber: Subscriber) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not on main thread")
        subscribers.remove(subscriber)
    }

    companion object {
        val shared = ChangePublisher()
    }

    fun publishProgressChanged(map: Map, progress: Progress2?) {
        // A non-null progress adds or replaces the entry for the map; null removes it. Subscribers
        // are told in both cases.
        progress?.let {
            progressMap[map] = it
        } ?: progressMap.remove(map)

        subscribers.forEach {
            it.onProgressChanged(map, progress)
        }
    }

    fun publishPurchasesChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not on main thread")
        // The copy lets a subscriber remove itself inside its callback without disturbing the
        // iteration.
        for (subscriber in subscribers.toList()) {
            subscriber.onPurchasesChanged()
        }
    }

    fun publishInstalledMapsChanged() {
        for (subscriber in subscribers) {
            subscriber.onInstalledMapsChanged()
        }
    }

    fun publishProductDetailsChanged() {
        for (subscriber in subscribers) {
            subscriber.onProductDetailsChanged()
        }
    }

    fun publishInstalledCodeTrackPackagesChanged() {
        for (subscriber in subscribers) {
            subscriber.onInstalledCodeTrackPackagesChanged()
        }
    }
}
