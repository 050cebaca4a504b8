/*
 * Keeps the list of installed code track packages in memory and stores it as a JSON array string
 * in the default shared preferences. Construction loads the list and drops entries whose path
 * under the configured code-track-packages directory no longer exists. Each mutating call changes
 * the list, publishes a change notification, then saves. Entries are keyed by code.
 */
package de.velviren.adfckarten.code_track_packages

import android.content.Context
import android.preference.PreferenceManager
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.optStringOrNull
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.shop.ChangePublisher
import org.json.JSONArray
import org.json.JSONObject

private val KeyPackageCode = "code"
private val KeyPackageTitle = "title"
private val KeyPackageSubtitle = "subtitle"

fun InstalledCodeTrackPackages.Package.json(): JSONObject {
    val json = JSONObject()
    json.put(KeyPackageCode, code)
    json.put(KeyPackageTitle, title)
    json.put(KeyPackageSubtitle, subtitle)
    return json
}

fun InstalledCodeTrackPackages.Companion.Package(json: JSONObject): InstalledCodeTrackPackages.Package {
    val code = json.getString(KeyPackageCode)
    // Title falls back to "?" and subtitle to empty, but a missing code makes getString throw,
    // which load catches.
    val title = json.optStringOrNull(KeyPackageTitle) ?: "?"
    val subtitle = json.optStringOrNull(KeyPackageSubtitle) ?: ""
    return InstalledCodeTrackPackages.Package(code, title, subtitle)
}

class InstalledCodeTrackPackages(val context: Context) {

    companion object {
        private const val KeyInstalledCodeTrackPackages = "installedCodeTrackPackages"

        // shared instance from the service registry
        fun shared() : InstalledCodeTrackPackages = ServiceRegistry.get(InstalledCodeTrackPackages::class)
    }

    class Package(val code: String, val title: String, val subtitle: String)

    /**
     * The packages getter returns this same mutable list typed as List, so callers see later
     * changes.
     */
    private val _packages = mutableListOf<Package>()
    val packages: List<Package>
        get() = _packages

    init {
        load()
    }

    fun addPackage(p: Package) {
        // Removing any entry with the same code first keeps codes unique, and a replaced package
        // moves to the end.
        _packages.removeAll { it.code == p.code }
        _packages.add(p)
        // Listeners notified here already see the updated list, before it is saved.
        ChangePublisher.shared.publishInstalledCodeTrackPackagesChanged()
        save()
    }

    fun removePackage(code: String) {
        // removeAll returns false when no entry matched.
        if (!_packages.removeAll { it.code == code })
            return // don't publish if no change
        ChangePublisher.shared.publishInstalledCodeTrackPackagesChanged()
        save()
    }

    fun clear() {
        if (_packages.size == 0)
            return // don't publish if no change
        _packages.clear()
        ChangePublisher.shared.publishInstalledCodeTrackPackagesChanged()
        save()
    }

    private fun load() {
        _packages.clear()
        val json = PreferenceManager.getDefaultSharedPreferences(context).getString(
            KeyInstalledCodeTrackPackages, null
        )
        // Malformed stored JSON is only logged, and the existence check below still runs.
        try {
            if (json != null) {
                _packages.addAll(JSONArray(json).mapObjects { InstalledCodeTrackPackages.Package(it) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // drop packages whose files are no longer present
        val dir = Config.shared.tracks.codeTrackPackagesDir()
        // This pruning is not written back until the next mutating call saves.
        _packages.removeAll { !dir.appendingPathComponent(it.code).exists() }
    }

    private fun save() {
        val json = JSONArray()
        _packages.forEach {
            json.put(it.json())
        }
        // Rewrites the whole list each time, indented by two spaces, and apply commits it
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(KeyInstalledCodeTrackPackages, json.toString(2))
            .apply()
    }
}
