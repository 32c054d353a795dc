/*
 * Holds the single storage implementation in a static slot filled once. SdkLoader initializes,
 * starts and configures it during startup, and HealthMonitor toggles its cache-age acceleration.
 */
package com.fenrelio.sdk.common;

import android.content.Context;

import com.fenrelio.sdk.storage.StorageModule;

/**
 * Provides the storage module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class StorageProvider extends LifecycleModule
{
    //
    // STATIC

    private static StorageProvider instance;

    public static StorageProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        // Initializing StorageModule is the only way this class tries to fill an empty slot; if
        // the load throws, the trace is printed and null is returned.
        try {
            Class.forName(StorageModule.class.getName(), true, StorageModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(StorageProvider instance)
    {
        if (StorageProvider.instance != null) {
            throw new IllegalStateException();
        }

        StorageProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract void setCacheAgeAccelerated(boolean enabled);

    protected abstract void configure(Context context, SdkConfig config);
}
