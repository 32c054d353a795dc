package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_telemetry_ctx handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_telemetry_ctx {
    final NativeTelemetry.Context state;

    SWIGTYPE_p_sp_telemetry_ctx(NativeTelemetry.Context state) { this.state = state; }
}
