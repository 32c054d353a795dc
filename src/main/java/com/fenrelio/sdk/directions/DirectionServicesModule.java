/*
 * Registers an instance of itself as the DirectionsProvider when the class loads, then forwards
 * init, start and destroy, plus the building-reference resolver, to static DirectionServices
 * methods; stop does nothing.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.common.DirectionsProvider;
import com.fenrelio.sdk.common.SdkConfig;

/**
 * The directions services module.
 */
public class DirectionServicesModule extends DirectionsProvider {

    public DirectionServicesModule() {
    }

    static {
        // Runs once, at class load, so loading this class is enough to register the provider.
        setInstance(new DirectionServicesModule());
    }

    @Override
    protected void init(Context context) {
        DirectionServices.init(context);
    }

    @Override
    protected void start(Context context, SdkConfig config) {
        DirectionServices.start(context, config);
    }

    @Override
    protected void stop(Context context) {
    }

    @Override
    protected void destroy() {
        DirectionServices.destroy();
    }
    
    @Override
    protected void handleRoute(BuildingRefResolver resolver) {
    	DirectionServices.setBuildingRefResolver(resolver);
    }
}
