/*
 * Holds the single location-module implementation in a static slot filled once by setInstance;
 * getInstance initializes LocationSdkModule when the slot is empty and returns whatever is then
 * stored.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.location.GuideService;
import com.fenrelio.sdk.location.LocationSdkModule;

/**
 * Provides the location module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class LocationModuleProvider extends LifecycleModule
{
    //
    // STATIC

    private static LocationModuleProvider instance;

    public static LocationModuleProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(LocationSdkModule.class.getName(), true, LocationSdkModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(LocationModuleProvider instance)
    {
        // A second registration, even of the same object, throws IllegalStateException, so the
        // first one stays in place.
        if (LocationModuleProvider.instance != null) {
            throw new IllegalStateException();
        }

        LocationModuleProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract void setLocationEnabled(Context context, boolean enabled);

    /**
     * Returns the GuideService that EidMonitor asks for the EID mapping state of each building.
     */
    protected abstract GuideService getLocationSource();
}
