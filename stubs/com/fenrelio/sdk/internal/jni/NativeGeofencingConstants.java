package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): geofence transition bits, the same bits as the
 * public Geofence transition types (enter 4, exit 1, dwell 8), since GeofenceMonitor compares the
 * engine's masks with the fences' own.
 */
public interface NativeGeofencingConstants {
    int SP_GEOFENCE_TRANSITION_ENTRY = 4;
    int SP_GEOFENCE_TRANSITION_EXIT = 1;
    int SP_GEOFENCE_TRANSITION_DWELLED_IN = 8;
}
