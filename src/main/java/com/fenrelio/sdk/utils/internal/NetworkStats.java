/*
 * Records network request statistics for the SDK. add keeps each request as an Entry in an
 * in-memory list and adds its size and a count of one to totals kept in preferences, both overall
 * and under the matching configured uri. The getters for those persisted totals throw until init
 * has run, while add drops records made before init. init writes the first-run time once and
 * increments a start counter on every call. getEndpoints groups the in-memory entries by
 * configured uri into Endpoint objects.
 */
package com.fenrelio.sdk.utils.internal;

import android.content.Context;
import android.net.Uri;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.FenrelioPreferenceManager;
import com.fenrelio.sdk.storage.FileWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NetworkStats {

    /**
     * Set by init and read only by Entry.toString to format sizes.
     */
    private static Context appContext;
    /**
     * Holds only this process's requests and is never trimmed or persisted; getEntries hands out
     * this same list.
     */
    private static List<Entry> data = new ArrayList<>();
    private static boolean isInitialized;

    private NetworkStats() {
    }

    public static void add(String url, int code, long size, long duration) {
        if (!isInitialized) {
            return;
        }

        Entry entry = new Entry(url, code, size, duration);
        data.add(entry);
        // The overall keys are "bytes" and "requests"; per-uri keys append "_" plus the uri,
        // matching store.
        long bytes = FenrelioPreferenceManager.getInstance().getPreference("bytes", 0L);
        bytes += size;
        FenrelioPreferenceManager.getInstance().writePreference("bytes", bytes);
        long requests = FenrelioPreferenceManager.getInstance().getPreference("requests", 0L);
        requests += 1;
        FenrelioPreferenceManager.getInstance().writePreference("requests", requests);

        // map isn't stored under uris.
        if (url.compareTo(SdkConfig.getDefault().getMapStyleUri().toString()) != 0) {
            // The break makes the first uri in getAllUris order win when several are substrings of
            // url.
            for (Uri uri : SdkConfig.getDefault().getAllUris()) {
                String uriString = uri.toString();
                if (url.contains(uriString)) {
                    store(uriString, size);
                    break;
                }
            }
        } else {
            store(url, size);
        }
    }

    /**
     * Get cumulative bytes total count for given uri
     *
     * @return size
     */
    public static long getBytes(Uri uri) {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        // The key is built the same way as in store, so it gives 0 for a uri that has never been
        // recorded.
        return FenrelioPreferenceManager.getInstance().getPreference("bytes" + "_" + uri.toString(), 0L);
    }

    /**
     * Get cumulative bytes total count
     *
     * @return size
     */
    public static long getBytesTotal() {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        return FenrelioPreferenceManager.getInstance().getPreference("bytes", 0L);
    }

    /**
     * @return list of endpoints which contains which entries of data
     */
    public static List<NetworkStats.Endpoint> getEndpoints() {
        // Does not check isInitialized. An entry goes into every endpoint whose uri it contains,
        // so it can count more than once, unlike in add. Entries that contain no configured uri
        // appear in no endpoint.
        List<NetworkStats.Endpoint> endPoints = new ArrayList<>();
        List<Uri> uris = SdkConfig.getDefault().getAllUris();
        List<NetworkStats.Entry> entries = NetworkStats.getEntries();

        for (Uri uri : uris) {
            NetworkStats.Endpoint endPoint = new NetworkStats.Endpoint(uri);

            for (NetworkStats.Entry entry : entries) {
                if (entry.url.contains(uri.toString())) {
                    endPoint.entries.add(entry);
                }
            }
            endPoints.add(endPoint);
        }
        return endPoints;
    }

    /**
     * @return {@link #data}
     */
    public static List<Entry> getEntries() {
        return data;
    }

    /**
     * Get date of app installation.
     *
     * @return installation date
     */
    public static Date getInstalledDate() {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        return new Date(FenrelioPreferenceManager.getInstance().getPreference("installed", 0L));
    }

    /**
     * Get cumulative requests total count for given uri
     */
    public static long getRequests(Uri uri) {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        return FenrelioPreferenceManager.getInstance().getPreference("requests" + "_" + uri.toString(), 0L);
    }

    /**
     * Get cumulative requests total count
     */
    public static long getRequestsTotal() {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        return FenrelioPreferenceManager.getInstance().getPreference("requests", 0L);
    }

    /**
     * Get SDK start up count
     */
    public static int getStartCount() {
        if (!isInitialized) {
            throw new IllegalStateException("NetworkStats not initialized");
        }

        // The count is stored as a long and narrowed to int here.
        return (int) FenrelioPreferenceManager.getInstance().getPreference("started", 0L);
    }

    /**
     * Initialize required infos
     */
    public static void init(Context context) {
        // Each call counts as a new start, so calling init twice increments "started" twice.
        isInitialized = true;
        appContext = context.getApplicationContext();

        // A value of 0 means no install time has been recorded yet, so the first init sets it and
        // later calls keep it.
        if (FenrelioPreferenceManager.getInstance().getPreference("installed", 0L) == 0L) {
            FenrelioPreferenceManager.getInstance().writePreference("installed", System.currentTimeMillis());
        }

        long startCount = FenrelioPreferenceManager.getInstance().getPreference("started", 0L);
        startCount += 1;
        FenrelioPreferenceManager.getInstance().writePreference("started", startCount);
    }

    /**
     * @return {@link #isInitialized}
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Store info in preferences
     */
    private static void store(String url, long size) {
        // Reads, adds and writes back the two per-uri counters; the keys must match those read by
        // getBytes and getRequests.
        long storedBytes = FenrelioPreferenceManager.getInstance().getPreference("bytes" + "_" + url, 0L);
        storedBytes += size;
        FenrelioPreferenceManager.getInstance().writePreference("bytes" + "_" + url, storedBytes);

        long storedRequests = FenrelioPreferenceManager.getInstance().getPreference("requests" + "_" + url, 0L);
        storedRequests += 1;
        FenrelioPreferenceManager.getInstance().writePreference("requests" + "_" + url, storedRequests);
    }

    /**
     * Entries collected for one endpoint uri.
     */
    public static class Endpoint {

        private List<Entry> entries;
        private Uri uri;

        public Endpoint(Uri uri) {
            this.entries = new ArrayList<>();
            this.uri = uri;
        }

        /**
         * @return total bytes included in the endpoint
         */
        public long getBytesTotal() {
            // Sums only this session's in-memory entries, unlike NetworkStats.getBytes(uri), which
            // reads the persisted total.
            long bytes = 0;
            for (Entry entry : entries) {
                bytes += entry.bytes;
            }

            return bytes;
        }

        /**
         * @return list of all {@link Entry} included in the endpoint
         */
        public List<Entry> getEntries() {
            return entries;
        }

        /**
         * @return {@link #uri}
         */
        public Uri getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return Utils.toString(this, "uri=" + uri.toString());
        }
    }

    /**
     * Data entry
     */
    public static class Entry {
        public final long bytes;
        public final int code;
        public final long duration;
        public final String url;

        /**
         * Private, so entries come only from add, which runs only after init has set appContext.
         */
        private Entry(String url, int code, long bytes, long duration) {
            this.url = url;
            this.code = code;
            this.bytes = bytes;
            this.duration = duration;
        }

        @Override
        public String toString() {
            // The size text is formatted with the static appContext.
            return Utils.toString(this, "url=" + url, "code=" + code, "size=" + FileWriter.getSizeString(appContext, bytes), "duration=" + Utils.toDurationString(duration));
        }
    }
}
