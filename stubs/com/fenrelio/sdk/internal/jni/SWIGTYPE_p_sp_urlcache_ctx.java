package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the opaque sp_urlcache_ctx handle, holding the Java-side
 * state that the stand-in functions work on.
 */
public class SWIGTYPE_p_sp_urlcache_ctx {
    final NativeUrlCache.Store state;

    SWIGTYPE_p_sp_urlcache_ctx(NativeUrlCache.Store state) { this.state = state; }
}
