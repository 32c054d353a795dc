package com.fenrelio.sdk.location;

import android.os.Bundle;

/**
 * Used for receiving notifications from the LocationProvider when
 * the location has changed.
 *
 * @see LocationProvider#requestLocationUpdates(LocationListener)
 * @see LocationProvider#removeLocationUpdates(LocationListener)
 */
public interface LocationListener extends android.location.LocationListener {

    /**
     * Called when the location has changed.
     *
     * @param location The new location, as a Location object.
     */
    void onLocationChanged(Location location);

    /**
     * Empty default implementation for android.location.LocationListener method
     */
    @Override
    default void onLocationChanged(android.location.Location location) {

    }

    /**
     * Empty default implementation for android.location.LocationListener method
     */
    @Override
    default void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Empty default implementation for android.location.LocationListener method
     */
    @Override
    default void onProviderEnabled(String provider) {

    }

    /**
     * Empty default implementation for android.location.LocationListener method
     */
    @Override
    default void onProviderDisabled(String provider) {

    }

    /**
     * Called when the AccuracyRadius changes.
     *
     * @param radiusInMeters AccuracyRadius value in meters.
     */
    default void onAccuracyRadiusChanged(float radiusInMeters) {

    }


    /**
     * Location has timed out
     */
    default void onLocationTimeout() {

    }

    /**
     * Location has been determined bogus.
     */
    default void onBogusLocation() {

    }
}
