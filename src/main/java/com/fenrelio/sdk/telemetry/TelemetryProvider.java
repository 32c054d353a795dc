package com.fenrelio.sdk.telemetry;

import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationTelemetryModule;
import com.fenrelio.sdk.location.GuideService;

/**
 * Singleton hook that lets the telemetry module wrap location listeners.
 *
 * @hide
 */

public abstract class TelemetryProvider {

    /**
     * @hide
     */
    private static TelemetryProvider instance;

    /**
     * @hide
     */
    protected abstract LocationListener wrapListener(LocationListener listener);

    /**
     * @hide
     */
    protected abstract GuideService getLocationSource();

    /**
     * @hide
     */
    public static TelemetryProvider getInstance() {
        // On first use, forces LocationTelemetryModule to load and initialize so its static code
        // can call setInstance. If that fails or never registers, null is returned.
        if (instance != null) {
            return instance;

        } else {
            try {
                //will initialize the Module Class
                Class.forName(LocationTelemetryModule.class.getName(), true,
                        LocationTelemetryModule.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        }
    }

    /**
     * @hide
     */
    public static void setInstance(TelemetryProvider instance) {

        // The instance can be set only once; a second call throws, even with the same object.
        if (TelemetryProvider.instance != null) throw new IllegalStateException();
        TelemetryProvider.instance = instance;
    }
}
