/*
 * Listens for GPS and network location fixes, keeps the best fix seen so far and pushes each
 * accepted fix to the registered observers. startObserving drops any earlier registration and then
 * requests updates from each available provider, but only when at least one location permission is
 * granted. onLocationChanged filters fixes through isBetterLocation before storing and
 * broadcasting them. bind hands a callback the current value at once and then delivers later
 * updates either directly or throttled.
 */
package de.ralrolix.androidutilkotlin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import de.ralrolix.kotlinbase.Observers

class LocationObservable(val context: Context) : LocationListener {

    interface Observer {
        fun update(location: Location)
    }

    var location: Location? = null
        private set
    private var locationManager: LocationManager? = null

    val observers = Observers<Observer>()

    /**
     * Fixes closer together in time than this are compared by accuracy rather than by age.
     */
    private val TWO_MINUTES = 120000L

    fun startObserving() {
        // Removing the previous listener first keeps repeated calls from registering this listener
        // twice.
        stopObserving()
        locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val locationManager = this.locationManager ?: return
        val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Either permission is enough. Without both, no updates are requested and location stays
        // as it was.
        if (hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED || hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                // Asks for updates at most every 1000 ms, with a minimum distance of 0 m.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, this
                )
            }
            if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 0f, this
                )
            }
        }
    }

    fun stopObserving() {
        locationManager?.removeUpdates(this)
        locationManager = null
    }

    fun bind(updateDelayMS: Long, block: (Location?) -> Unit): Observer {
        // Runs synchronously with the current value, which is null before the first accepted fix.
        block(location)
        // An updateDelayMS of 0 or less forwards every accepted fix directly. A positive value
        // wraps the block in a ThrottledObserver.
        val observer = if (updateDelayMS > 0) ThrottledObserver(updateDelayMS, block) else object : Observer {
            override fun update(location: Location) {
                block(location)
            }
        }
        observers.add(observer)
        return observer
    }

    override fun onLocationChanged(location: Location) {
        // Only fixes that pass the check replace the stored location and reach observers.
        if (isBetterLocation(location, this.location)) {
            this.location = location
            observers.send { it.update(location) }
        }
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > TWO_MINUTES
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES
        val isNewer = timeDelta > 0

        // Example: the best fix is at t=0 with 10 m accuracy. A fix at t=150000 wins regardless of
        // accuracy. A fix at t=60000 with 150 m accuracy from the same provider wins through the
        // last clause. The same fix from another provider, or with 250 m accuracy, is rejected.
        if (isSignificantlyNewer) {
            return true
        }
        if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy)
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        // Accuracy is in meters, so this means more than 200 m worse than the current best fix.
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = (location.provider == currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        return (isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    }

    /**
     * Keeps only the latest location and asks ThrottledUpdate to schedule the block. The block
     * reads the stored field when it runs, so it gets the newest fix rather than the one that
     * caused the scheduling.
     */
    class ThrottledObserver(updateDelayMS: Long = 1000, val block: (Location?) -> Unit) : Observer {

        private val throttledUpdate = ThrottledUpdate(updateDelayMS) {
            block(location)
        }

        private var location: Location? = null

        override fun update(location: Location) {
            this.location = location
            throttledUpdate.scheduleUpdate()
        }
    }
}
