package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_beaconfence_ctx handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_beaconfence_ctx {
    final NativeBeaconfencing.Store state;

    SWIGTYPE_p_sp_beaconfence_ctx(NativeBeaconfencing.Store state) { this.state = state; }
}
