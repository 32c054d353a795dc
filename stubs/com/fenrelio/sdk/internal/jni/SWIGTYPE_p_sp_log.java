package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_log handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_log {
    final Long state;

    SWIGTYPE_p_sp_log(Long state) { this.state = state; }
}
