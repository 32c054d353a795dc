package com.fenrelio.sdk.internal.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine (libfenrelio-jni): its URL cache, which maps a URL to the file
 * that holds its download, with the ETag and the modified and expiry times (ms) given. Kept per
 * database path for the process (the files themselves stay on disk).
 */
public class NativeUrlCache {
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    static final class Entry {
        final String path;
        final String etag;
        final long modified;
        final long expiration;

        Entry(String path, String etag, long modified, long expiration) {
            this.path = path;
            this.etag = etag;
            this.modified = modified;
            this.expiration = expiration;
        }
    }

    static final class Store {
        Map<String, Entry> entries = new ConcurrentHashMap<>();
        Entry selection;
    }

    public static SWIGTYPE_p_sp_urlcache_ctx sp_urlcache_alloc() { return new SWIGTYPE_p_sp_urlcache_ctx(new Store()); }

    public static int sp_urlcache_init(SWIGTYPE_p_sp_urlcache_ctx ctx, String path, long nowMs, SWIGTYPE_p_sp_log log) {
        Store kept = stores.computeIfAbsent(path, p -> ctx.state);
        ctx.state.entries = kept.entries;
        return 0;
    }

    public static void sp_urlcache_free(SWIGTYPE_p_sp_urlcache_ctx ctx) { ctx.state.selection = null; }

    public static int sp_urlcache_add_filepath(SWIGTYPE_p_sp_urlcache_ctx ctx, String url, long modified, long expiration,
            String path, String etag) {
        if (url == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        ctx.state.entries.put(url, new Entry(path, etag, modified, expiration));
        return 0;
    }

    /** Selects the entry of a URL: 0, or SP_ERR_NOT_FOUND (the getters then give null and 0). */
    public static int sp_urlcache_selection_start(SWIGTYPE_p_sp_urlcache_ctx ctx, String url) {
        ctx.state.selection = url == null ? null : ctx.state.entries.get(url);
        return ctx.state.selection == null ? NativeCommonConstants.SP_ERR_NOT_FOUND : 0;
    }

    public static String sp_urlcache_selection_get_data(SWIGTYPE_p_sp_urlcache_ctx ctx) {
        Entry e = ctx.state.selection;
        return e == null ? null : e.path;
    }

    public static String sp_urlcache_selection_get_etag(SWIGTYPE_p_sp_urlcache_ctx ctx) {
        Entry e = ctx.state.selection;
        return e == null ? null : e.etag;
    }

    public static double sp_urlcache_selection_get_expiration_date(SWIGTYPE_p_sp_urlcache_ctx ctx) {
        Entry e = ctx.state.selection;
        return e == null ? 0 : e.expiration;
    }

    public static double sp_urlcache_selection_get_modified_date(SWIGTYPE_p_sp_urlcache_ctx ctx) {
        Entry e = ctx.state.selection;
        return e == null ? 0 : e.modified;
    }

    public static void sp_urlcache_selection_end(SWIGTYPE_p_sp_urlcache_ctx ctx) { ctx.state.selection = null; }

    public static int sp_urlcache_remove(SWIGTYPE_p_sp_urlcache_ctx ctx, String url) {
        ctx.state.selection = null;
        return ctx.state.entries.remove(url) == null ? NativeCommonConstants.SP_ERR_NOT_FOUND : 0;
    }

    public static void sp_urlcache_start_transaction(SWIGTYPE_p_sp_urlcache_ctx ctx) {
    }

    public static void sp_urlcache_end_transaction(SWIGTYPE_p_sp_urlcache_ctx ctx) {
    }
}
