/*
 * Registers a single instance with TelemetryProvider when the class loads, wraps listeners through
 * ListenerAdapters and exposes LocationHub as the location source.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.telemetry.TelemetryProvider;

public class LocationTelemetryModule extends TelemetryProvider {
    static {
        TelemetryProvider.setInstance(new LocationTelemetryModule());
    }

    private LocationTelemetryModule()
    {

    }

    @Override
    protected LocationListener wrapListener(LocationListener listener)
    {
        return ListenerAdapters.adapt(listener);
    }

    @Override
    protected GuideService getLocationSource()
    {
        return LocationHub.getInstance();
    }
}
