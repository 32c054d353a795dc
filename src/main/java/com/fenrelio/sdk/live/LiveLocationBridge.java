package com.fenrelio.sdk.live;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LiveLocationCodec;
import com.fenrelio.sdk.location.LocationListener;

/**
 * Internal use only. Object-factory responsible for peek at the location implementations.
 */
public abstract class LiveLocationBridge {
    /**
     * Null until LiveLocationCodec installs an implementation.
     */
    private static LiveLocationBridge instance;

    public static LiveLocationBridge getInstance() {
        if (instance != null)
            return instance;

        try {
            // Try to link LiveLocationCodec, which shall install this type's implementation.
            Class.forName(LiveLocationCodec.class.getName(), true, LiveLocationCodec.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * called internally from LiveLocationCodec.
     * @param locationBridge - the implementation to install; it can be set only once.
     */
    public static void setInstance(LiveLocationBridge locationBridge) {
        // Only one install is allowed; a second one throws IllegalStateException.
        if (instance == null)
            instance = locationBridge;
        else
            throw new IllegalStateException();
    }

    protected abstract LocationListener wrapListener(LocationListener l);
    protected abstract void setCachedBytes(Location location, byte[] bytes);
    protected abstract byte[] encodeCoordinates(double latitude, double longitude);
    protected abstract byte[] getCachedBytes(Location location);
    protected abstract double[] getCoordinates(Location location);
}
