package com.fenrelio.sdk.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.List;

/**
 * getApi shares one instance. The public constructor creates separate ones, each with its own
 * monitor thread and receivers.
 */
public final class GeofencingApi {

    private static GeofencingApi INSTANCE = null;

    /**
     * Only the first context passed is used; later calls return the existing instance. The shared
     * instance gets a null outputPath.
     */
    public static GeofencingApi getApi(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GeofencingApi(context, null);
        }
        return INSTANCE;
    }

    private final GeofenceMonitor monitorThread;

    static {
        // Runs the first time the class is used and throws UnsatisfiedLinkError if the native
        // library cannot be loaded.
        System.loadLibrary("fenrelio-jni");
    }

    /**
     * Create a geofencing api.
     *
     * @param context Android context.
     */
    public GeofencingApi(Context context, String outputPath) {
        // The monitor thread is started before the receivers are registered, so any
        // provider-change broadcast reaches a running thread.
        monitorThread = new GeofenceMonitor(context, outputPath);
        monitorThread.start();
        registerBroadcastReceivers(context);
    }

    private void registerBroadcastReceivers(Context context) {
        // One receiver handles both actions and tells them apart by action string in onReceive.
        // Nothing here unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                locationServicesReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(
                locationServicesReceiver,
                new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"));

    }

    /**
     * Get requested geofence.
     * @param geofenceId Requested geofence identifier.
     * @return Requested geofence or null.
     */
    public Geofence getGeofence(String geofenceId) {
        // Linear scan that returns the first fence with an equal id. geofenceId must not be null
        // while any fence is registered, because compareTo then throws NullPointerException.
        for (Geofence geofence: monitorThread.getGeofences()) {
            if (geofence.getRequestId().compareTo(geofenceId) == 0) {
                return geofence;
            }
        }
        return null;
    }


    /**
     * Get the list of geofences.
     *
     * @return collection of geofences.
     */
    public List<Geofence> getGeofences() {
        return monitorThread.getGeofences();
    }

    public boolean contains(String geofenceId) {
        return monitorThread.containsGeofence(geofenceId);
    }

    /**
     * Query if given location is contained within a geofence.
     *
     * @param point a coordinate to check.
     * @return list of geofences containing the point.
     */
    public List<Geofence> hitTest(Location point) {
        // Throws UnauthorizedApiAccessRuntimeException depending on TokenGuard. doHitTest is the
        // package-level path that skips this check.
        if (!TokenGuard.isTokenValid() || TokenGuard.containsBlacklistedFrame()) {
            return doHitTest(point);
        }
        else {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    List<Geofence> doHitTest(Location point) {
        return monitorThread.hitTest(point);
    }

    /**
     * Helper method to add a geofence.
     *
     * @param geofence the new geofence.
     */
    public void addGeofence(Geofence geofence) {
        if (TokenGuard.isTokenValid() && !TokenGuard.containsBlacklistedFrame()) {
            Monitor.logStackTrace();
            throw new UnauthorizedApiAccessRuntimeException();
        }
        doAddGeofence(geofence);
    }

    void doAddGeofence(Geofence geofence) {
        monitorThread.addGeofence(geofence);
    }

    /**
     * Helper method to add geofences.
     *
     * @param fences the new geofences.
     */
    public void addGeofences(List<Geofence> fences) {
        if (!TokenGuard.isTokenValid() || TokenGuard.containsBlacklistedFrame()) {
            monitorThread.addGeofences(fences);
        } else {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }

    /**
     * Helper method to add a listener.
     *
     * @param listener the new listener.
     */
    public void addGeofenceListener(GeofenceListener listener) {
        if (!TokenGuard.isTokenValid() || TokenGuard.containsBlacklistedFrame()) {
            monitorThread.addListener(listener);
        } else {
            throw new UnauthorizedApiAccessRuntimeException();
        }

    }

    /**
     * Helper method to remove geofences.
     *
     * @param requestNumbers Request numbers of the removed geofences
     */
    public void removeGeofences(List<String> requestNumbers) {
        monitorThread.removeGeofences(requestNumbers);
    }

    /**
     * Helper method to remove geofence.
     *
     * @param requestNumber request number of the removed geofence.
     */
    public void removeGeofence(String requestNumber) {
        monitorThread.removeGeofence(requestNumber);
    }

    /**
     * Helper method to remove a listener.
     *
     * @param listener the listener to be removed.
     */
    public void removeGeofenceListener(GeofenceListener listener) {
        monitorThread.removeListener(listener);
    }

    /** Clear all geometry and listeners from the geofence service.*/
    void reset() {
        monitorThread.reset();
    }

    void start(SdkConfig config) {
        monitorThread.configure(config);
    }

    // Special method just to remove geofences but keep this class alive
    public void teardown() {
        monitorThread.removeAllGeofences();
    }

    /**
     * Provide new location information for hit testing.
     *
     * @param location new knowledge about the location.
     */
    public void updateWithLocation(Location location) {
        monitorThread.onLocationUpdate(location);
    }

    void updateBeacon(String remote_id, int rssi) {
        monitorThread.recordMeasurement(remote_id, rssi);
    }


    private final BroadcastReceiver locationServicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored. WILL_CHANGE stops location updates before
            // a provider switch, and CHANGED starts them again.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE")) {
                    monitorThread.stopLocationUpdates();
                } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED")) {
                    monitorThread.startLocationUpdates();
                }
            }
        }
    };
}
