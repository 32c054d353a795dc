/*
 * Keeps one process-wide encoder that converts locations and latitude/longitude pairs to byte
 * arrays and reads coordinates back. getInstance returns the registered encoder; if none is
 * registered yet, it first loads and initializes LocationCodec and then returns whatever that
 * registered, which may still be null. setInstance accepts only one registration.
 */
package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationCodec;

public abstract class CoordinateEncoder {

    private static CoordinateEncoder instance;

    public static CoordinateEncoder getInstance() {
        if (instance != null) {
            return instance;
        }

        try {
            // Force initialization of the class expected to register the instance
            Class.forName(LocationCodec.class.getName(), true, LocationCodec.class.getClassLoader());
        } catch (Exception e) {
            // A failure to load is only printed, so the method may return null to its caller.
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(CoordinateEncoder instance) {
        // A second registration throws; registering null leaves the slot empty, so a later call
        // can still set it.
        if (CoordinateEncoder.instance != null) {
            throw new IllegalStateException();
        }

        CoordinateEncoder.instance = instance;
    }

    protected abstract void putEncoded(Location location, byte[] encoded);

    protected abstract byte[] encodeCoordinates(double latitude, double longitude);

    protected abstract byte[] encodeLocation(Location location);

    protected abstract double[] getCoordinates(Location location);
}
