package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_directions_manager handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_directions_manager {
    final NativeDirections.Manager state;

    SWIGTYPE_p_sp_directions_manager(NativeDirections.Manager state) { this.state = state; }
}
