/*
 * Abstract process-wide singleton through which the geofence code wraps location listeners, turns
 * a Location into the two coordinates fed to the native engine, and reads or stores an encoded
 * coordinate blob for a location.
 */
package com.fenrelio.sdk.geofence;

import com.fenrelio.sdk.location.GeofenceLocationProvider;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;

public abstract class GeofenceProvider {
    private static GeofenceProvider instance;

    /**
     * Without a registered instance, it initializes GeofenceLocationProvider through its own class
     * loader so that class's static setup runs, then returns whatever instance is set by then,
     * possibly still null; a load failure is only printed.
     */
    public static GeofenceProvider getInstance() {
        if (instance != null) {
            return instance;
        }
        try {
            Class.forName(GeofenceLocationProvider.class.getName(),
                    true,
                    GeofenceLocationProvider.class.getClassLoader());
        } catch (Exception ce) {
            ce.printStackTrace();
        }
        return instance;
    }

    public static void setInstance(GeofenceProvider instance) {
        // Registration is one-shot: a second call throws IllegalStateException.
        if (GeofenceProvider.instance != null) {
            throw new IllegalStateException();
        }
        GeofenceProvider.instance = instance;
    }

    protected abstract LocationListener wrapListener(LocationListener listener);

    protected abstract void saveLocationData(Location location, byte[] data);

    protected abstract byte[] encodeCoordinates(double latitude, double longitude);

    protected abstract byte[] getLocationData(Location location);

    protected abstract double[] toCoordinates(Location location);

}
