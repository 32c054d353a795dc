/*
 * Keeps a native URL cache context that maps each URL to a cached file path, an ETag, a modified
 * date and an expiration date. Every read follows a fixed sequence on the shared native context:
 * start a selection for the URL, read from it, then end it. The synchronized methods stop one
 * thread's selection from interleaving with another's. Writes can be grouped between
 * beginTransaction and endTransaction, and close releases the native context and logger, so it
 * must be the last call.
 */
package com.fenrelio.sdk.storage;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeUrlCache;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_urlcache_ctx;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

class UrlCache {
    private final NativeLogger logger = new NativeLogger();
    /**
     * The native handle is allocated once, in the constructor, and every native call receives it;
     * only close frees it.
     */
    private final SWIGTYPE_p_sp_urlcache_ctx context;


    UrlCache(String path) {
        context = NativeUrlCache.sp_urlcache_alloc();
        // The native side gets the current wall-clock time in milliseconds and the native logger
        // handle at init.
        NativeUrlCache.sp_urlcache_init(context, path, System.currentTimeMillis(), logger.get());
    }

    /**
     * Removes every double quote, but only when the tag starts with one. For example "\"abc\""
     * becomes abc, while abc"x stays as it is; null passes through unchanged.
     */
    private static String stripQuotes(String eTag) {
        if (eTag != null && eTag.startsWith("\"")) {
            eTag = eTag.replace("\"", "");
        }
        return eTag;
    }

    synchronized void addFilePath(String url, File file, String eTag, long modifiedDate, long expirationDate) {
        // Tags are stored unquoted, so callers of getFileIfEtagMatches must pass the unquoted form
        // to get a match.
        eTag = stripQuotes(eTag);
        // A null file is stored as an empty path string.
        String filePath = (file != null) ? file.getAbsolutePath() : "";
        NativeUrlCache.sp_urlcache_add_filepath(context, url, modifiedDate, expirationDate, filePath, eTag);
    }

    synchronized Date getExpirationDate(String url) {
        NativeUrlCache.sp_urlcache_selection_start(context, url);
        // The native date comes back as a double of milliseconds and is truncated to a long before
        // it is converted.
        double expirationDate = NativeUrlCache.sp_urlcache_selection_get_expiration_date(context);
        NativeUrlCache.sp_urlcache_selection_end(context);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) expirationDate);
        return calendar.getTime();
    }

    synchronized File getCachedFile(String url) {
        // A null tag turns off the tag check, so any entry that has a stored path is returned.
        return getFileIfEtagMatches(url, null);
    }

    synchronized Date getModifiedDate(String url) {
        NativeUrlCache.sp_urlcache_selection_start(context, url);
        double modifiedDate = NativeUrlCache.sp_urlcache_selection_get_modified_date(context);
        NativeUrlCache.sp_urlcache_selection_end(context);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) modifiedDate);
        return calendar.getTime();
    }

    synchronized void removeEntry(String url) {
        NativeUrlCache.sp_urlcache_selection_start(context, url);
        NativeUrlCache.sp_urlcache_remove(context, url);
    }

    synchronized void endTransaction() {
        NativeUrlCache.sp_urlcache_end_transaction(context);
    }

    void close() {
        NativeUrlCache.sp_urlcache_free(context);
        logger.delete();
    }

    /**
     * Returns null when no path is stored for the URL, or when a tag is given and differs from the
     * stored one. A null eTag accepts any stored tag.
     */
    synchronized File getFileIfEtagMatches(String url, String eTag) {
        NativeUrlCache.sp_urlcache_selection_start(context, url);
        String filePath = NativeUrlCache.sp_urlcache_selection_get_data(context);
        String cachedEtag = NativeUrlCache.sp_urlcache_selection_get_etag(context);
        NativeUrlCache.sp_urlcache_selection_end(context);

        if (filePath == null) {
            return null;
        } else if (eTag != null && !eTag.equals(cachedEtag)) {
            return null;
        } else {
            return new File(filePath);
        }
    }

    synchronized String getEtag(String url) {
        NativeUrlCache.sp_urlcache_selection_start(context, url);
        String eTag = NativeUrlCache.sp_urlcache_selection_get_etag(context);
        NativeUrlCache.sp_urlcache_selection_end(context);
        return eTag;
    }

    synchronized void beginTransaction() {
        NativeUrlCache.sp_urlcache_start_transaction(context);
    }
}
