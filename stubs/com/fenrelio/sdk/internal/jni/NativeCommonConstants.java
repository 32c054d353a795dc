package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): its shared result codes.
 */
public interface NativeCommonConstants {
    int SP_OK = 0;
    int SP_ERR_GENERIC = -1;
    int SP_ERR_NOT_FOUND = -2;
    /** A measurement resolved to a beacon registered under another id (read the resolved id and use). */
    int SP_ERR_BEACON_RESOLVED_OTHER_USE = 2;
}
