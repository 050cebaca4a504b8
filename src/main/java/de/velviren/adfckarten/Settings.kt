/*
 * Wraps the context's default SharedPreferences and gives each setting its own key, with a default
 * for when the key is absent. Every setter writes through apply(), which updates the in-memory
 * values at once and saves them to disk in the background. The keep-screen-on option and the three
 * layer-visibility flags are also exposed as Property objects. Each Property is seeded from the
 * stored value during construction and given a bind callback that writes values back. The shared
 * instance is looked up in ServiceRegistry, so one must be registered there before shared() is
 * called.
 */
package de.velviren.adfckarten

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import de.ralrolix.androidutilkotlin.getFloatOrNull
import de.ralrolix.androidutilkotlin.getJsonValue
import de.ralrolix.androidutilkotlin.putFloatOrNull
import de.ralrolix.androidutilkotlin.putJsonValue
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.shop.MapListViewComponent
import org.json.JSONObject
import java.io.File

/**
 * Application settings.
 */
class Settings(val context: Context) {

    /**
     * This must stay above the init block and the Property fields, because Kotlin runs
     * initializers in declaration order and those read preferences.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // init

    init {
        // remove keys that are no longer used
        preferences.edit().remove(KeyBaseMapAvailableNoteShown).apply()
        // These two keys are only ever removed. Removing a key that is absent does nothing, so
        // this is harmless on every launch.
        preferences.edit().remove(KeyLastShopOpenedDate).apply()
    }

    // mapListSorting

    var mapListSorting: MapListViewComponent.Sorting
        get() = preferences.getString(KeyMapListSorting, null)?.let {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            // That case becomes null, so the getter falls back to byDistance.
            try {
                MapListViewComponent.Sorting.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: MapListViewComponent.Sorting.byDistance
        set(mapListSorting) {
            // The constant's name is what gets stored, so renaming a Sorting constant makes old
            // stored values fall back to the default.
            preferences.edit().putString(KeyMapListSorting, mapListSorting.name).apply()
        }

    // mapExternalFilesDir

    var mapExternalFilesDir: File
        get() {
            // No stored path gives the default data directory.
            val name = preferences.getString(KeyMapExternalFilesDir, null)
            if (name != null) {
                val dir = File(name)
                // A stored path is returned only while it still exists. For a vanished directory
                // the key is removed, so later reads go straight to the default.
                if (dir.exists()) return dir
                preferences.edit().remove(KeyMapExternalFilesDir).apply()
            }
            return Config.shared.dataDir
        }
        set(dir) {
            // canonicalPath resolves relative parts and links, so the stored string is absolute.
            // It can throw IOException.
            preferences.edit().putString(KeyMapExternalFilesDir, dir.canonicalPath).apply()
        }

    // showSDCardOption

    /**
     * Tells whether an item for accessing an SD card should be shown.
     */
    var showSDCardOption: Boolean
        get() = preferences.getBoolean(KeyShowSDCardOption, true)
        set(showSDCardOption) {
            preferences.edit().putBoolean(KeyShowSDCardOption, showSDCardOption).apply()
        }

    // keepScreenOnOption

    private var keepScreenOnOption: Boolean
        get() = preferences.getBoolean(KeyKeepScreenOnOption, false)
        set(keepScreenOnOption) {
            preferences.edit().putBoolean(KeyKeepScreenOnOption, keepScreenOnOption).apply()
        }

    /**
     * The initial value is read from preferences once. The bind callback stores property.value, so
     * later changes to the Property are saved, but preference edits made elsewhere do not reach
     * the Property.
     */
    val keepScreenOnOptionProperty: Property<Boolean> = Property(keepScreenOnOption).also { property ->
        property.bind { keepScreenOnOption = property.value }
    }

    // doNotShowPowerManagementWarning

    /**
     * Tells whether the user prefers to not be shown the warning about power management
     * settings anymore.
     */
    var doNotShowPowerManagementWarning: Boolean
        get() = preferences.getBoolean(KeyDoNotShowPowerManagementWarning, false)
        set(doNotShowPowerManagementWarning) {
            preferences.edit().putBoolean(KeyDoNotShowPowerManagementWarning, doNotShowPowerManagementWarning).apply()
        }

    // osmMapWarningShown

    /**
     * Tells that a warning about the OSM map has been shown.
     */
    var osmMapWarningShown: Boolean
        get() = preferences.getBoolean(KeyOsmMapWarningShown, false)
        set(osmMapWarningShown) {
            preferences.edit().putBoolean(KeyOsmMapWarningShown, osmMapWarningShown).apply()
        }

    // layer visibility

    private var geoTiffLayerVisible: Boolean
        get() = preferences.getBoolean(KeyGeoTiffLayerVisible, false)
        set(value) {
            preferences.edit().putBoolean(KeyGeoTiffLayerVisible, value).apply()
        }
    /**
     * The same pattern as the keep-screen-on option, except that the callback stores its own
     * argument. This flag defaults to hidden.
     */
    val geoTiffLayerVisibleProperty: Property<Boolean> = Property(geoTiffLayerVisible).also {
        it.bind { geoTiffLayerVisible = it }
    }

    /**
     * Defaults to visible when never stored.
     */
    private var osmLayerVisible: Boolean
        get() = preferences.getBoolean(KeyOsmLayerVisible, true)
        set(value) {
            preferences.edit().putBoolean(KeyOsmLayerVisible, value).apply()
        }
    val osmLayerVisibleProperty: Property<Boolean> = Property(osmLayerVisible).also {
        it.bind { osmLayerVisible = it }
    }

    /**
     * Defaults to visible when never stored.
     */
    private var regionBoundariesLayerVisible: Boolean
        get() = preferences.getBoolean(KeyRegionBoundariesLayerVisible, true)
        set(value) {
            preferences.edit().putBoolean(KeyRegionBoundariesLayerVisible, value).apply()
        }
    val regionBoundariesLayerVisibleProperty: Property<Boolean> = Property(regionBoundariesLayerVisible).also {
        it.bind { regionBoundariesLayerVisible = it }
    }

    // isFlatrateActive

    /**
     * Tells if the user has subscribed the map flat rate.
     */
    var isFlatrateActive: Boolean
        get() = preferences.getBoolean(KeyIsFlatrateActive, false)
        set(value) {
            preferences.edit().putBoolean(KeyIsFlatrateActive, value).apply()
        }

    // map position and zoom

    // Keys inside the JSON object that stores the last map center.
    private val KeyLatitude = "latitude"
    /**
     * These names are field keys inside the JSON object saved under KeyLastMapCenter, not
     * preference keys.
     */
    private val KeyLongitude = "longitude"

    /**
     * The location is stored as one JSON object holding latitude and longitude. If either field is
     * missing when reading, org.json's getDouble throws JSONException.
     */
    var lastMapCenter: GeoLocation?
        get() = preferences.getJsonValue(KeyLastMapCenter) { json ->
            GeoLocation(json.getDouble(KeyLatitude), json.getDouble(KeyLongitude))
        }
        set(location) {
            // Inside the lambda, the name location refers to the lambda's parameter, which shadows
            // the setter's argument.
            preferences.edit().putJsonValue(KeyLastMapCenter, location) { location ->
                val json = JSONObject()
                json.put(KeyLatitude, location.latitude)
                json.put(KeyLongitude, location.longitude)
                json
            }.apply()
        }

    /**
     * A nullable Float, so "never saved" can be told apart from any real zoom scale.
     */
    var lastMapZoomScale: Float?
        get() = preferences.getFloatOrNull(KeyLastMapZoomScale)
        set(zoomScale) {
            preferences.edit().putFloatOrNull(KeyLastMapZoomScale, zoomScale).apply()
        }

    // singleton

    companion object {

        /**
         * The registry lookup is keyed by the Settings class.
         */
        fun shared(): Settings = ServiceRegistry[Settings::class]

        /**
         * These strings are the names on disk. Changing one leaves the old value orphaned and
         * makes the setting read its default.
         */
        private const val KeyMapListSorting = "mapListSorting"
        private const val KeyMapExternalFilesDir = "mapExternalFilesDir"
        private const val KeyShowSDCardOption = "showSDCardOption"
        private const val KeyKeepScreenOnOption = "keepScreenOnOption"
        private const val KeyDoNotShowPowerManagementWarning = "doNotShowPowerManagementWarning"
        private const val KeyLastMapCenter = "lastMapCenter"
        private const val KeyLastMapZoomScale = "lastMapZoomScale"
        private const val KeyOsmMapWarningShown = "osmMapWarningShown"
        private const val KeyGeoTiffLayerVisible = "geoTiffLayerVisible"
        private const val KeyOsmLayerVisible = "osmLayerVisible"
        private const val KeyRegionBoundariesLayerVisible = "regionBoundariesLayerVisible"
        private const val KeyIsFlatrateActive = "isFlatrateActive"
        /**
         * This key and the next are used only by the init block to delete stale entries.
         */
        private const val KeyBaseMapAvailableNoteShown = "baseMapAvailableNoteShown"
        private const val KeyLastShopOpenedDate = "lastShopOpenedDate"

    }

}
