/*
 * Holds the single directions implementation in a static slot that is filled once. SdkLoader reads
 * it and passes a BuildingLocator to handleRoute after the building metadata loads.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.directions.BuildingRefResolver;
import com.fenrelio.sdk.directions.DirectionServicesModule;

/**
 * Provides the directions module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class DirectionsProvider extends LifecycleModule
{
    //
    // STATIC

    private static DirectionsProvider instance;

    public static DirectionsProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            // On first use, loading DirectionServicesModule with initialization runs its static
            // initializer, and whatever the slot then holds is returned. It is null if nothing was
            // set, and load exceptions are only printed.
            Class.forName(DirectionServicesModule.class.getName(), true,
                    DirectionServicesModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(DirectionsProvider instance)
    {
        if (DirectionsProvider.instance != null) {
            throw new IllegalStateException();
        }

        DirectionsProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract void handleRoute(BuildingRefResolver resolver);
}
