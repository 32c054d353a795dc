/*
 * Holds one process-wide handler for beacon-fence events. If none is registered yet, getInstance
 * forces GeofenceBeaconUpdater's class to initialize and then re-reads the slot, which can still
 * be null.
 */
package com.fenrelio.sdk.location;

import android.content.Context;

import com.fenrelio.sdk.geofence.GeofenceBeaconUpdater;

public abstract class BeaconFenceHandler {

    private static volatile BeaconFenceHandler instance;

    public static BeaconFenceHandler getInstance() {
        BeaconFenceHandler instance = BeaconFenceHandler.instance;
        if (instance != null) {
            return instance;
        }

        try {
            // Initializing the class runs its static initializers; if one calls setInstance, the
            // re-read below returns that handler. A failure is only printed, and null is returned.
            Class.forName(GeofenceBeaconUpdater.class.getName(), true, GeofenceBeaconUpdater.class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return BeaconFenceHandler.instance;
    }

    public static void setInstance(BeaconFenceHandler instance) {
        // Only the first non-null registration sticks; any later call throws, even with the same
        // object or null.
        if (BeaconFenceHandler.instance != null) {
            throw new IllegalStateException();
        }

        BeaconFenceHandler.instance = instance;
    }

    protected abstract void handleBeaconFence(Context context, String beaconId, int rssi);
}
