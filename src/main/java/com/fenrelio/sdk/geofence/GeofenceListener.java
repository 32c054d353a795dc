package com.fenrelio.sdk.geofence;

/**
 * Receives geofencing events on the main thread, see
 * {@link GeofencingApi#addGeofenceListener(GeofenceListener)}.
 */
public interface GeofenceListener {
    void onGeofencingEvent(GeofencingEvent event);
}
