/*
 * Holds the single Meta API implementation in a static slot. getInstance initializes MetaModule
 * when the slot is empty and returns the slot, which stays null if nothing was registered;
 * setInstance accepts only the first non-null registration.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.meta.MetaModule;

/**
 * Provides the Meta API module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class MetaProvider extends LifecycleModule
{
    //
    // STATIC

    private static MetaProvider instance;

    public static MetaProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(MetaModule.class.getName(), true, MetaModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(MetaProvider instance)
    {
        if (MetaProvider.instance != null) {
            throw new IllegalStateException();
        }

        MetaProvider.instance = instance;
    }

    //
    // METHODS

    protected abstract void setMetaEnabled(boolean enabled);
}
