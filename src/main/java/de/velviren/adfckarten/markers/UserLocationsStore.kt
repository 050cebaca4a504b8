/*
 * Keeps a list of user location items in memory and in a JSON index file, while each location's
 * full data lives in its own repository object whose id is the item id. The list is loaded
 * synchronously at construction. Each change method returns a Future that rewrites the index and
 * then notifies observers on the main thread.
 */
package de.velviren.adfckarten.markers

import android.media.ThumbnailUtils
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.file_object_repository.FileRepositoryObject
import de.ralrolix.kotlinbase.Observers
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.toJSONObject
import de.velviren.adfckarten.Config
import org.json.JSONArray
import org.json.JSONObject

class UserLocationsStore {

    interface ChangeHandler {
        fun itemsChanged()
        fun itemChanged(item: UserLocationItem)
    }

    val observers = Observers<ChangeHandler>()

    companion object {

        fun shared() = ServiceRegistry.get(UserLocationsStore::class)

        private const val InfoJson = "info.json"
        private const val Items = "items"
    }

    val items: List<UserLocationItem> get() = _items
    private val _items = mutableListOf<UserLocationItem>()

    private val repository = FileRepositoryObject(
        Config.shared.userLocationsDirectory, "userlocations"
    )

    init {
        load()
    }

    /**
     * The repository object is created first so its id can be set on the item before the item
     * enters the list and the index is written.
     */
    fun addItem(item: UserLocationItem, userLocation: UserLocation): Future<UserLocationItem> {
        return Future.async {
            val repositoryObject = repository.createObject()
            userLocation.save(repositoryObject)
            item.id = repositoryObject.id
            // The list is only changed on the main thread, where it is read.
            onMainSync { _items.add(item) }
            save()

            onMainSync {
                observers.send { it.itemsChanged() }
            }
            item
        }
    }

    fun load(id: String): Future<UserLocation> {
        return Future.async {
            // Throws when no repository object has this id.
            val repositoryObject = repository.getObject(id)!!
            UserLocation.load(repositoryObject)
        }
    }

    fun saveItem(item: UserLocationItem): Future<Unit> {
        // An unknown id leaves the list unchanged, but the index is still rewritten and observers
        // still receive itemChanged.
        val index = _items.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            _items[index] = item
        }
        return Future.async {
            save()
            onMainSync {
                observers.send { it.itemChanged(item) }
            }
        }
    }

    fun saveItemDetails(item: UserLocationItem, userLocation: UserLocation): Future<Unit> {
        val index = _items.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            _items[index] = item
        }
        // The thumbnail is built on the calling thread before the async work starts, as a square
        // of markerThumbnailSize on each side, and is null when the location has no image.
        item.thumbnailImage = userLocation.image?.let {
            val size = Config.shared.markerThumbnailSize
            ThumbnailUtils.extractThumbnail(it, size, size)
        }
        return Future.async {
            // Creates the object when the id has none, so details can be saved for an item without
            // stored data.
            val repositoryObject = repository.getOrCreateObject(item.id)
            userLocation.save(repositoryObject)
            save()
            onMainSync {
                observers.send { it.itemChanged(item) }
            }
        }
    }

    fun deleteItem(id: String): Future<Unit> {
        // The item leaves the list at once, but its object and the index entry go away only when
        // the Future runs.
        _items.removeAll { it.id == id }
        return Future.async {
            repository.deleteObject(id)
            save()
            onMainSync {
                observers.send { it.itemsChanged() }
            }
        }
    }

    private fun load() {
        // When the file is missing, is not a JSON object, or has no items array, the list stays
        // empty.
        _items.clear()
        repository.loadTextFile(InfoJson)?.let {
            it.toJSONObject()?.let {
                it.optJSONArray(Items)?.let {
                    it.mapObjects { UserLocationItem(it) }?.let {
                        _items.addAll(it)
                    }
                }
            }
        }
    }

    private fun save() {
        val json = JSONObject()

        val jsonItems = JSONArray()
        // Read on the main thread, so no change to the list comes in between.
        onMainSync { items.forEach { jsonItems.put(it.json()) } }
        json.put(Items, jsonItems)

        // Written with two-space indentation.
        repository.saveTextFile(InfoJson, json.toString(2))
    }
}
