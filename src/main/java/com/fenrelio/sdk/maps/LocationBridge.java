/*
 * Holds one process-wide implementation of the location hooks declared below, which wrap
 * listeners, read and attach byte data on a Location, and convert coordinates to and from bytes.
 * setInstance registers it once and getInstance returns it.
 */
package com.fenrelio.sdk.maps;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.MapLocationBridge;

public abstract class LocationBridge {
    private static LocationBridge instance;

    public static LocationBridge getInstance() {
        if (instance != null) {
            return instance;
        } else {
            try {
                // Loading MapLocationBridge with initialization runs its static initializers, and
                // the field is read again afterwards, so getInstance returns anything they
                // registered through setInstance and null otherwise.
                Class.forName(MapLocationBridge.class.getName(), true, MapLocationBridge.class.getClassLoader());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return instance;
        }
    }

    public static void setInstance(LocationBridge persistence) {
        if (instance != null) {
            throw new IllegalStateException();
        } else {
            instance = persistence;
        }
    }

    protected abstract LocationListener wrapListener(LocationListener listener);

    protected abstract void setLocationData(Location location, byte[] data);

    protected abstract byte[] encodeCoordinates(double latitude, double longitude);

    protected abstract double[] getCoordinates(Location location);

    protected abstract double[] decodeCoordinates(byte[] data);

    protected abstract byte[] getLocationData(Location location);
}
