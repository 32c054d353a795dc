/*
 * Holds the single telemetry implementation in a static slot. getInstance initializes
 * TelemetryModule on first use and returns the slot, null if still unset, and setInstance throws
 * IllegalStateException once a value is stored.
 */
package com.fenrelio.sdk.common;

import com.fenrelio.sdk.telemetry.TelemetryModule;

/**
 * Provides the telemetry module.
 * <p>
 * The actual implementation is done elsewhere.
 */
public abstract class TelemetryProvider extends LifecycleModule
{
    //
    // STATIC

    private static TelemetryProvider instance;

    public static TelemetryProvider getInstance()
    {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(TelemetryModule.class.getName(), true, TelemetryModule.class.getClassLoader());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(TelemetryProvider instance)
    {
        if (TelemetryProvider.instance != null) {
            throw new IllegalStateException();
        }

        TelemetryProvider.instance = instance;
    }
}
