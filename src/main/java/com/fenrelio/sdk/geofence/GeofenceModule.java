/*
 * Plugs the geofence package into the common GeofenceProvider lifecycle by delegating each hook to
 * the static GeofenceDispatcher. init has to run before start, findGeofences, handleGeofence or
 * destroy, since those reach the GeofencingApi that init stores; stop has an empty body.
 */
package com.fenrelio.sdk.geofence;

import android.content.Context;

import com.fenrelio.sdk.common.GeofenceProvider;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.location.Location;

import java.util.List;

public class GeofenceModule extends GeofenceProvider {
    static {
        // Runs once, when the class is loaded, and registers this module as the common GeofenceProvider
        // instance.
        GeofenceProvider.setInstance(new GeofenceModule());
    }

    @Override
    protected List<Geofence> findGeofences(Location location) {
        return GeofenceDispatcher.hitTest(location);
    }

    @Override
    protected void destroy() {
        GeofenceDispatcher.reset();
    }

    @Override
    protected void start(Context context, SdkConfig config) {
        GeofenceDispatcher.start(context, config);
    }

    @Override
    protected void init(Context context) {
        GeofenceDispatcher.init(context);
    }

    @Override
    protected void stop(Context context) {
    }

    @Override
    protected void handleGeofence(Geofence geofence) {
        GeofenceDispatcher.addGeofence(geofence);
    }

}
