package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the storage types of its URL cache, read by
 * sp_urlcache_storagetype at class init.
 */
public class NativeUrlCacheJNI {
    public static int sp_urlcache_storagetype_blob_get() { return 0; }
    public static int sp_urlcache_storagetype_filepath_get() { return 1; }
}
