/*
 * Keeps the list of the user's saved tracks, with each track's GPX file in its own repository
 * object and the list itself stored as JSON in an index file. The constructor reads the index, and
 * the Future returned by addItem, saveItem and deleteItem writes the GPX file or deletes the
 * object, rewrites the whole index from the current list and then notifies the observers on the
 * main thread. Opening a track parses its GPX file in the background.
 */
package de.velviren.adfckarten.tracks

import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.onMainSync
import de.ralrolix.file_object_repository.FileRepositoryObject
import de.ralrolix.kotlinbase.Observers
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.toJSONObject
import de.velviren.adfckarten.Config
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class UserTracksStore {
    interface ChangeHandler {
        fun itemsChanged()
        fun itemChanged(item: UserTrackItem)
    }
    private val repository: FileRepositoryObject
    private val _items: ArrayList<UserTrackItem> = arrayListOf()
    /**
     * A read-only view of the same list, so it shows later changes without being reassigned.
     */
    val items: List<UserTrackItem> = _items
    val observers = Observers<ChangeHandler>()
    init {
        val baseDirectory = Config.shared.userTracksDirectory
        repository = FileRepositoryObject(baseDirectory, "usertracks")
        load()
    }
    fun addItem(userTrack: UserTrack): Future<UserTrackItem> =
        Future.async {
            val itemObject = repository.createObject()
            // The GPX file is written before the item is listed, so the list never names a track
            // whose file has not been written yet.
            saveGpxFile(userTrack, itemObject)
            val item = UserTrackItem.forUserTrack(userTrack, itemObject.id)
            // The list is only changed on the main thread, where it is read.
            onMainSync { _items.add(item) }
            // Runs after the item is added, so the rewritten index includes it.
            save()
            onMainSync {
                observers.send { it.itemsChanged() }
            }
            item
        }

    fun activeTrackId(item: UserTrackItem): String {
        // Throws if no repository object exists for the id.
        return repository.getObject(item.id)!!.getFile(GPXFilename).absolutePath
    }
    fun load(item: UserTrackItem): Future<UserTrack> =
        Future.async {
            // For an unknown id an empty object is created, and the null stream it gives fails the
            // future with an IOException.
            repository.getOrCreateObject(item.id).openFile(GPXFilename).use { inputStream ->
                inputStream ?: throw IOException("GPX file not found")
                val gpx = GPX(inputStream)
                // All segments of all tracks in the file are merged into a single track
                UserTrack(
                    Track(gpx.name() ?: "", gpx.tracks.flatMap { it.segments }),
                    gpx.description() ?: "",
                )
            }
        }
    private fun saveGpxFile(userTrack: UserTrack, itemObject: FileRepositoryObject) {
        itemObject.saveFile(GPXFilename) { outputStream ->
            val metadata = SimpleXMLElement("metadata")
            metadata.childElements += SimpleXMLElement(
                "name",
                userTrack.name
            )
            metadata.childElements += SimpleXMLElement(
                "desc",
                userTrack.description
            )
            val gpx = GPX(metadata, listOf(userTrack.track))
            gpx.write(outputStream)
        }
    }
    fun saveItem(id: String, userTrack: UserTrack): Future<Unit> {
        val item = UserTrackItem.forUserTrack(userTrack, id)
        val itemIdx = _items.indexOfFirst { it.id == item.id }
        // A known id is replaced at its position. An unknown id is not added to the list, but its
        // GPX file is still written and itemChanged is still sent.
        if (itemIdx >= 0) {
            _items[itemIdx] = item
        }
        return Future.async {
            val itemObject = repository.getOrCreateObject(item.id)
            saveGpxFile(userTrack, itemObject)
            save()
            onMainSync {
                observers.send { it.itemChanged(item) }
            }
        }
    }
    fun deleteItem(id: String): Future<Unit> {
        // The item leaves the list at once, before its files are deleted in the background.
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
        _items.clear()
        // A missing index file leaves the list empty. Text that is not a JSON object, or that has
        // no items array, returns early with the list also left empty.
        val json = repository.loadTextFile(InfoJson)?.run {
            val jsonObject = toJSONObject() ?: return
            val jsonArray = jsonObject.optJSONArray(Items) ?: return
            jsonArray.mapObjects { UserTrackItem(it) }
        }
        if (json != null) {
            _items.addAll(json)
        }
    }
    private fun save() {
        JSONObject().run {
            JSONArray().also { jsonArray ->
                // Read on the main thread, so no change to the list comes in between.
                onMainSync {
                    items.forEach {
                        jsonArray.put(it.json())
                    }
                }
            }.let { put(Items, it) }
        }.toString(2).also {
            // Replaces the whole index each time, written with an indent of two spaces.
            repository.saveTextFile(InfoJson, it)
        }
    }
    companion object {
        private const val GPXFilename = "track.gpx"
        private const val InfoJson = "info.json"
        private const val Items = "items"
        /**
         * Returns the instance held by the ServiceRegistry instead of building a new store.
         */
        fun shared(): UserTracksStore = ServiceRegistry.get(UserTracksStore::class)
    }
}
