package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque nd_guide_ctx handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_nd_guide_ctx {
    final indoorguide.Guide state;

    SWIGTYPE_p_nd_guide_ctx(indoorguide.Guide state) { this.state = state; }
}
