package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_snap handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_snap {
    final NativeSnap.Snap state;

    SWIGTYPE_p_sp_snap(NativeSnap.Snap state) { this.state = state; }
}
