/*
 * Holds the user's choice of reference location as an option property and derives a read-only
 * coordinate property from it. A binding set up in init calls update on option changes. update
 * first drops any earlier device-location observer, then sets null for None, subscribes to device
 * updates for CurrentLocation, or converts a search entry's lat and lon. dispose releases the
 * binding and any observer.
 */
package de.velviren.adfckarten.tour_suggestions

import de.ralrolix.androidutilkotlin.LocationObservable
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Observable
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.App
import de.velviren.adfckarten.location_search.LocationSearch

class SelectedLocation {
    sealed class Option {
        object None : Option()
        object CurrentLocation : Option()
        class LocationEntry(val entry: LocationSearch.Location) : Option()
    }

    /**
     * Set only when CurrentLocation is chosen; stays null until then.
     */
    private var locationObserver: LocationObservable.Observer? = null

    val selectedLocationOptionProperty: Property<Option> = Property(Option.None)

    /**
     * Writable backing value; outside code reads it only through the Observable below.
     */
    private val _location: Property<GeoLocation?> = Property(null)
    val selectedLocationProperty: Observable<GeoLocation?> = _location

    private val bindings: Bindings = Bindings()

    init {
        bindings.add(selectedLocationOptionProperty) {
            update(it)
        }
    }

    fun dispose() {
        bindings.dispose()
        locationObserver?.let {
            App.shared.locationObservable.observers.remove(it)
        }
    }

    private fun update(option: Option) {
        // Removing the old observer first stops device updates from overwriting coordinates taken
        // from a newly chosen entry.
        locationObserver?.let {
            App.shared.locationObservable.observers.remove(it)
        }

        if (option == Option.None) {
            _location.value = null
        } else if (option == Option.CurrentLocation) {
            // The returned observer is kept so the next update or dispose can remove it; a null
            // device location yields a null coordinate.
            locationObserver = App.shared.locationObservable.bind(1000L) { location ->
                _location.value = location?.let {
                    GeoLocation(
                        it.latitude, it.longitude
                    )
                }
            }
        } else if (option is Option.LocationEntry) {
            // These coordinates stay fixed until the option changes again.
            _location.value = GeoLocation(option.entry.lat.toDouble(), option.entry.lon.toDouble())
        }
    }
}
