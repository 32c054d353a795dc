/*
 * Holds the single live-module implementation in a static slot. getInstance initializes LiveModule
 * on first use and returns the slot, possibly null, while setInstance fills it once and throws
 * IllegalStateException on any later call.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.live.LiveModule;

/**
 * Provides the live module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class LiveProvider extends LifecycleModule
{
    //
    // STATIC

    private static LiveProvider instance;

    public static LiveProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(LiveModule.class.getName(), true, LiveModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(LiveProvider instance)
    {
        if (LiveProvider.instance != null) {
            throw new IllegalStateException();
        }

        LiveProvider.instance = instance;
    }
}
