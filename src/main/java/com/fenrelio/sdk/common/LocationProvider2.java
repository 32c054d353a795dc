package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.location.GuideService;
import com.fenrelio.sdk.location.LocationSdkModule;

/**
 * Provides the location module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class LocationProvider2 extends LifecycleModule
{
    //
    // STATIC

    private static LocationProvider2 instance;

    /**
     * Loading LocationSdkModule with initialization is the only way the instance is set here. If
     * the load fails or the module does not register, callers get null.
     */
    public static LocationProvider2 getInstance()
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

    public static void setInstance(LocationProvider2 instance)
    {
        if (LocationProvider2.instance != null) {
            // The first registration is permanent; another call throws.
            throw new IllegalStateException();
        }

        LocationProvider2.instance = instance;
    }

    //
    // METHODS

    protected abstract void setLocationEnabled(Context context, boolean enabled);

    protected abstract GuideService getLocationSource();
}
