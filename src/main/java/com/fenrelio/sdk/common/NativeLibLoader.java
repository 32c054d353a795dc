/*
 * Loads the JNI library, printing a link failure instead of rethrowing it.
 */
package com.fenrelio.sdk.common;

final class NativeLibLoader
{
    static void loadNativeLibrary() {
        try {
            System.loadLibrary("fenrelio-jni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
