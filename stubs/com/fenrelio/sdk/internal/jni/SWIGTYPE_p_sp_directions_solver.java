package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_directions_solver handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_directions_solver {
    final NativeDirections.Solver state;

    SWIGTYPE_p_sp_directions_solver(NativeDirections.Solver state) { this.state = state; }
}
