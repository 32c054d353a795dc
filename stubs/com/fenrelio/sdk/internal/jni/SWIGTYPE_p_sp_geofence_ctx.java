package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_geofence_ctx handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_geofence_ctx {
    final NativeGeofencing.Store state;

    SWIGTYPE_p_sp_geofence_ctx(NativeGeofencing.Store state) { this.state = state; }
}
