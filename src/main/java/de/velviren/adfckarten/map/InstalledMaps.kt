/*
 * Keeps the list of installed map ids and versions, stored as JSON in the default shared
 * preferences, and derives one TilePackage per map from it. Loading drops entries whose map folder
 * no longer exists. Adding and removing recompute tilePackages, notify ChangePublisher,
 * GlobalMapChangedObservable and the events stream, then save. Clear does the same but publishes
 * no Event.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.preference.PreferenceManager
import de.ralrolix.kotlinbase.Events
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.mapObjects
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.shop.ChangePublisher
import java.io.File
import org.json.JSONArray

class InstalledMaps(val context: Context) {

	enum class Event {
		MapInstalled,
		MapsUninstalled
	}

	/** Ordering of the maps. Lower order means earlier in the resulting list. */
	private val mapOrdering = mapOf("base" to 1, "44" to 2, "15" to 2)


	private val _maps: MutableList<Map> = mutableListOf()
	val maps: List<Map> get() = _maps
	var tilePackages: List<TilePackage> = listOf()
		private set
	val events = Events<Event>()

	companion object {
		private const val KeyInstalledMaps = "installedMaps"

		fun shared(): InstalledMaps {
			return ServiceRegistry.get(InstalledMaps::class)
		}
	}

	init {
		load()
	}

	fun mapsDir(): File {
		val mapsDir = Settings.shared().mapExternalFilesDir.appendingPathComponent("maps")
		mapsDir.mkdirs()
		return mapsDir
	}

	fun tempMapsDir(): File {
		val tempMapsDir = Settings.shared().mapExternalFilesDir.appendingPathComponent("temp-maps")
		tempMapsDir.mkdirs()
		return tempMapsDir
	}

	fun tileCacheDir(): File {
		// Unlike mapsDir and tempMapsDir, this does not create the folder.
		return Settings.shared().mapExternalFilesDir.appendingPathComponent("tileCache")
	}

	fun builtInTracksFolder(mapId: String): File =
		mapsDir().appendingPathComponent(mapId).appendingPathComponent("tracks")

	fun signpostedTracksFolder(mapId: String): File =
		mapsDir().appendingPathComponent(mapId).appendingPathComponent("tracks-signposted")


	/**
	 * Does nothing when an equal Map is already listed, so a repeated install fires no
	 * notifications and no save.
	 */
	fun addInstalledMap(id: String, version: Float) {
		val map = Map(id, version)
		if (_maps.contains(map)) {
			return
		}
		_maps.add(map)
		updateTilePackages()
		ChangePublisher.shared.publishInstalledMapsChanged()
		GlobalMapChangedObservable.shared.postNotification()
		events.publish(Event.MapInstalled)
		save()
	}

	fun removeInstalledMaps(ids: Set<String>) {
		// removeAll returns false when no id matched, and that skips the notifications and the
		// save.
		if (!_maps.removeAll { ids.contains(it.id) }) {
			// no change
			return
		}
		updateTilePackages()
		ChangePublisher.shared.publishInstalledMapsChanged()
		GlobalMapChangedObservable.shared.postNotification()
		events.publish(Event.MapsUninstalled)
		save()
	}

	fun isInstalled(id: String, version: Float): Boolean {
		// Needs both a matching list entry and the map folder on disk.
		return maps.any { it.id == id && it.version == version } && mapsDir().appendingPathComponent(id).exists()
	}

	fun isInstalledAnyVersion(id: String): Boolean {
		return maps.any { it.id == id } && mapsDir().appendingPathComponent(id).exists()
	}

	fun clear() {
		_maps.clear()
		updateTilePackages()
		ChangePublisher.shared.publishInstalledMapsChanged()
		GlobalMapChangedObservable.shared.postNotification()
		save()
	}


	/**
	 * With no stored key the list stays empty. Malformed JSON is caught and printed rather than
	 * thrown.
	 */
	private fun load() {
		_maps.clear()
		val serializedInstalledMaps =
			PreferenceManager.getDefaultSharedPreferences(context).getString(KeyInstalledMaps, null)
		if (serializedInstalledMaps != null) {
			try {
				val node = JSONArray(serializedInstalledMaps)
				node.mapObjects { o -> Map.fromJson(o) }.forEach { map -> _maps.add(map) }
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		// The filtered entries are not written back here, so the stored list shrinks only at the
		// next save.
		_maps.removeAll {
			!mapsDir().appendingPathComponent(it.id).exists()
		}
		updateTilePackages()
	}

	fun updateTilePackages() {
		// Rebuilt in full from _maps each time, pointing at each map's Tiles folder.
		tilePackages = _maps.sortedBy { mapOrdering[it.id] ?: 2 }.map {
			TilePackage(
				context = context,
				directory = mapsDir().appendingPathComponent(it.id).appendingPathComponent("Tiles"),
				tileSize = Config.shared.tileSize
			)
		}
	}

	/**
	 * Overwrites the whole stored list with two-space indented JSON. commit writes it
	 * synchronously.
	 */
	private fun save() {
		val array = JSONArray()
		_maps.forEach {
			array.put(it.json())
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
			KeyInstalledMaps,
			array.toString(2)
		).commit()
	}
}
