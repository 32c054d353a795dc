/*
 * Static facade that forwards start, add, hit-test and reset calls to one GeofencingApi held in a
 * static field; init must run first, because every other method dereferences that field.
 */
package com.fenrelio.sdk.geofence;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.location.Location;

import java.util.List;

class GeofenceDispatcher {

    private static GeofencingApi api;

    static void init(Context context) {
        api = GeofencingApi.getApi(context);
    }

    static void start(Context context, SdkConfig config) {
        api.start(config);
    }

    static void addGeofence(Geofence geofence) {
        api.doAddGeofence(geofence);
    }

    static List<Geofence> hitTest(Location location) {
        return api.doHitTest(location);
    }

    static void reset() {
        api.reset();
    }
}
