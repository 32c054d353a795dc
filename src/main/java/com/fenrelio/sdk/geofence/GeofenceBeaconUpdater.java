/*
 * Registers itself as the shared BeaconFenceHandler when the class loads and forwards each beacon
 * sighting's identifier and RSSI to the GeofencingApi for the given context.
 */
package com.fenrelio.sdk.geofence;

import android.content.Context;

import com.fenrelio.sdk.location.BeaconFenceHandler;

public class GeofenceBeaconUpdater extends BeaconFenceHandler {
    static {
        BeaconFenceHandler.setInstance(new GeofenceBeaconUpdater());
    }

    @Override
    public void handleBeaconFence(Context context, String beaconIdentifier, int rssi) {
        GeofencingApi.getApi(context).updateBeacon(beaconIdentifier, rssi);
    }
}
