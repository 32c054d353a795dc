/*
 * Tells whether the provider's current user location lies within MAX_DISTANCE_KM of a fixed center
 * point. start and pause register and remove a no-op listener with the provider. hasLocation reads
 * userLocation afresh on each call.
 */
package fi.weldevel.aaltospace.utils

import android.content.Context
import android.location.Location
import com.fenrelio.sdk.location.LocationListener
import com.fenrelio.sdk.location.LocationProvider

class LocationChecker(
    val context: Context,
    private val centerPoint: Location,
    private val locationProvider: LocationProvider
) {

    // Updates are ignored; the current location is read on demand in hasLocation()
    private val locationListener = LocationListener {
    }

    fun start() {
        locationProvider.requestLocationUpdates(locationListener)
    }

    fun pause() {
        locationProvider.removeLocationUpdates(locationListener)
    }

    /**
     * The distance is divided by 1000 before it is compared with the kilometre limit, so 1040
     * passes and 1041 fails. A null location counts as outside.
     */
    private fun isWithinArea(location: com.fenrelio.sdk.location.Location?): Boolean {
        return if (location == null) false
        else location.distanceTo(centerPoint).div(1000) <= MAX_DISTANCE_KM
    }

    fun hasLocation(): Boolean {
        return isWithinArea(locationProvider.userLocation)
    }
}
