/*
 * Holds the single geofence implementation in a static slot that is filled once; subclasses supply
 * the lookup of geofences for a location and the handling of one geofence.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.geofence.Geofence;
import com.fenrelio.sdk.geofence.GeofenceModule;
import com.fenrelio.sdk.location.Location;

import java.util.List;

public abstract class GeofenceProvider extends LifecycleModule
{
    //
    // STATIC

    private static GeofenceProvider instance;

    public static GeofenceProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            // Forces GeofenceModule to load and initialize, then returns the slot as it stands; a
            // failed load is printed and yields null.
            Class.forName(GeofenceModule.class.getName(), true, GeofenceModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(GeofenceProvider instance)
    {
        if (GeofenceProvider.instance != null) {
            throw new IllegalStateException();
        }

        GeofenceProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract List<Geofence> findGeofences(Location location);

    protected abstract void handleGeofence(Geofence geofence);
}
