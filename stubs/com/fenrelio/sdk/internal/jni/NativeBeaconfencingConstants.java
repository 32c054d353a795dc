package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): beacon fence transitions.
 */
public interface NativeBeaconfencingConstants {
    int SP_BEACONFENCE_TRANSITION_ENTRY = 1;
    int SP_BEACONFENCE_TRANSITION_EXIT = 2;
}
