/*
 * Answers metadata queries for buildings, points of interest and beacons, and delivers each result
 * to a listener on the main thread. load starts handleRequest on a thread-pool AsyncTask.
 * handleRequest registers the listener under its query, and checkStatus turns the query into a
 * status string that handleLoadRequest's switch maps to a repository action and a posted result.
 * When a server refresh is due, a per-type proxy query is kept in a static field while its OkHttp
 * call runs. The callback writes the meta file, fills the repository, clears that field and
 * answers every registered listener of the same data type. LISTENERS, the three proxy fields and
 * isReady (set by init, cleared by destroy) are the shared state.
 */
package com.fenrelio.sdk.meta;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.storage.FileWriter;
import com.fenrelio.sdk.storage.HttpRequests;
import com.fenrelio.sdk.utils.GeoJsonHelper;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkStats;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the private constructor stops instantiation. DEFAULT_OK_HTTP_CLIENT,
 * createRequest, updateEtag, getEtag, getExpiry, validateResponse and toQueryErrorCode are not
 * declared here, so they reach this class through HttpRequests.
 */
public final class MetaLoader extends HttpRequests {
    /**
     * Bound to the main looper, so posted results reach listeners on the UI thread even when they
     * were produced on a pool thread or an OkHttp callback thread; destroy drops any posts still
     * pending.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Maps a query to the one listener waiting for it, so registering the same query again
     * replaces the earlier listener. An entry is removed as soon as a result for that query is
     * posted.
     */
    private static final ConcurrentHashMap<MetaQuery, LoadListener> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Maximum age of the data recorded for a query's URL before shouldUpdate asks checkStatus to
     * refresh it from the server.
     */
    private static final long UPDATE_INTERVAL_IN_MILLIS = (long) (1000 * 60 * 60 * 24);
    /**
     * While true, checkStatus answers a query that is due for a refresh with
     * DATABASE_UPDATE_IN_PROGRESS instead of starting a download.
     */
    private static boolean offlineBundleInstallationInProgress = false;

    /**
     * Cleared by destroy and set by init; while false, installUpdate returns without doing
     * anything and onResponse discards the server body.
     */
    private static boolean isReady = false;

    /**
     * The value is read only in checkStatus, where it holds back new server downloads.
     */
    static void setOfflineBundleInstallationInProgress(boolean value) {
        offlineBundleInstallationInProgress = value;
    }

    /**
     * Proxy MetaQueries are used to make sure the live database gets updated
     * just once, no matter how many MetaQueries is sent to MetaLoader.
     */
    private static MetaQuery UPDATE_DB_QUERY_BUILDING;
    /**
     * Each field is non-null while a download for its data type runs. fetchUpdateAndQuery sets it,
     * isAlreadyUpdatingDatabase reads it, and resetDbUpdateQuery clears it by reference
     * comparison.
     */
    private static MetaQuery UPDATE_DB_QUERY_POI;
    private static MetaQuery UPDATE_DB_QUERY_BEACON;

    private MetaLoader() {
        super();
    }

    /**
     * A null listener is ignored, so a query loaded without a listener has nothing to post to. A
     * repeated query overwrites the earlier registration.
     */
    private static void addListener(MetaQuery metaQuery, LoadListener listener) {
        if (listener != null) {
            LISTENERS.put(metaQuery, listener);
        }
    }

    /**
     * Maps the data type to its meta file and asks the file updater whether an update for it
     * exists. Any type other than the three handled ones gives false.
     */
    static boolean isUpdateAvailable(final MetaQuery metaQuery) {

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            return FileServices.getFileUpdater().isUpdateAvailable(FileServices.getBuildingsMetaFile());

        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            return FileServices.getFileUpdater().isUpdateAvailable(FileServices.getPoisMetaFile());
        } else if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS) {
            return FileServices.getFileUpdater().isUpdateAvailable(FileServices.getAssetsMetaFile());
        }
        return false;
    }

    /**
     * A non-empty repository answer is used directly. An empty one falls through to checkFile,
     * which reads the meta file on disk.
     */
    private static void checkCache(final MetaQuery metaQuery,
            final StatusCallback statusCallback)
            throws QueryException {

        // A QueryException thrown here propagates through checkStatus to handleRequest, which
        // reports it as error 102.
        final List<MetaFeature> cacheResults = MetaServices.getRepository().query(metaQuery);

        if (cacheResults.isEmpty()) {
            checkFile(metaQuery, statusCallback);
        } else {
            // found in cache
            statusCallback.onStatus(new StatusAndCache("FOUND_IN_CACHE", cacheResults));
        }
    }

    /**
     * Reads the data type's meta file, stores the parsed JSON on MetaServices and parses it into
     * features before deciding on the status.
     */
    private static void checkFile(final MetaQuery metaQuery,
            final StatusCallback statusCallback)
            throws QueryException {

        JSONObject json = null;
        List<MetaFeature> fileResults = null;

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            json = FileReader.asJSONObject(FileServices.getBuildingsMetaFile());
            MetaServices.setBuildingJson(json);
            fileResults = createMetaFeatures(metaQuery, json);
        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            json = FileReader.asJSONObject(FileServices.getPoisMetaFile());
            MetaServices.setPoiJson(json);
            fileResults = createMetaFeatures(metaQuery,  json);
        } else if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS) {
            json = FileReader.asJSONObject(FileServices.getAssetsMetaFile());
            MetaServices.setAssetsJson(json);
            fileResults = createMetaFeatures(metaQuery, json);
        }

        // ERROR has no case of its own in handleLoadRequest, so it reaches the default branch and
        // posts error 105.
        if (json == null || json.length() == 0) {
            // nothing in file system
            statusCallback.onStatus(new StatusAndCache("ERROR", new ArrayList<MetaFeature>()));
        } else {
            // found in file system
            statusCallback.onStatus(new StatusAndCache("SYNCHRONIZE_REPOSITORY", fileResults));
        }
    }

    /**
     * The offline branch never touches the network or the repository. Online, the checks run in
     * this order: no network goes to the cache; a due refresh gives SHOULD_UPDATE_DATABASE or
     * DATABASE_UPDATE_IN_PROGRESS; a downloaded update file gives UPDATE_AVAILABLE; anything else
     * goes to the cache. A refresh is due when the offline bundle is disabled, database updates
     * are enabled, the data is over a day old and the connection is fast. Because of the && chain,
     * shouldUpdate and its file cache lookup run only after the two flag checks pass.
     */
    private static void checkStatus(final MetaQuery metaQuery,
            final StatusCallback statusCallback)
            throws QueryException {

        if (!metaQuery.isOffline()) {
            if (!NetworkUtils.isNetworkAvailable(metaQuery.getContext())) {
                checkCache(metaQuery, statusCallback);
                return;
            } else if (!MetaServices.isOfflineBundleEnabled() && metaQuery.isDbUpdateEnabled() && shouldUpdate(metaQuery)
                    && NetworkUtils.isConnectedFast(metaQuery.getContext())) {

                // Nothing is posted for this query now. Its listener stays registered from
                // handleRequest, so when a running download for the same type finishes,
                // notifyAllListeners answers it.
                if (isAlreadyUpdatingDatabase(metaQuery) || offlineBundleInstallationInProgress) {
                    statusCallback.onStatus(new StatusAndCache("DATABASE_UPDATE_IN_PROGRESS", new ArrayList<MetaFeature>()));
                } else {
                    statusCallback.onStatus(new StatusAndCache("SHOULD_UPDATE_DATABASE", new ArrayList<MetaFeature>()));
                }
                return;
            } else if (isUpdateAvailable(metaQuery)) {
                statusCallback.onStatus(new StatusAndCache("UPDATE_AVAILABLE", new ArrayList<MetaFeature>()));
                return;
            }
        } else {
            // Offline queries read JSON from the Android resource id the query carries, through
            // the query's context.
            final JSONObject json = FileReader.asJSONObject(metaQuery.getContext(), metaQuery.getOfflineJsonResId());
            final List<MetaFeature> cache = createMetaFeatures(metaQuery, json);
            statusCallback.onStatus(new StatusAndCache("OFFLINE", cache));
            return;
        }

        // Reached when the network is up but no refresh is due and no update file exists.
        checkCache(metaQuery, statusCallback);
    }

    /**
     * Wraps each feature's JSON into a GeoJSON object of the form
     * {"type":"FeatureCollection","features":[...]}. A JSONException is logged, and whatever was
     * built so far is returned.
     */
    private static JSONObject createFeatureCollection(final Context context,
            final List<MetaFeature> metaFeatures) {
        final JSONObject featureCollection = new JSONObject();

        try {
            featureCollection.put("type", "FeatureCollection");
            final JSONArray jsonArray = new JSONArray();

            for (MetaFeature metaFeature : metaFeatures) {
                jsonArray.put(metaFeature.getJson());
            }

            featureCollection.put("features", jsonArray);
        } catch (JSONException exc) {
            Monitor.e(exc);
        }
        return featureCollection;
    }

    /**
     * Starts from the SDK's default metadata URI unless the query carries its own. The path,
     * without its leading separator, is passed to addPathSegments, followed by the query's data
     * location. A URI without an explicit port reports -1, so the scheme's default is used
     * instead, for example 443 for https.
     */
    @SuppressWarnings("WeakerAccess")
    private static HttpUrl createHttpUrl(final MetaQuery metaQuery) {
        Uri baseUri = SdkConfig.getDefault().getMetaDataUri();
        if (metaQuery.getUri() != null) baseUri = metaQuery.getUri();

        final String base = baseUri.getPath().startsWith(File.separator) ?
                baseUri.getPath().substring(1) : baseUri.getPath();


        final HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(baseUri.getScheme())
                .host(baseUri.getHost())
                .port(baseUri.getPort() > 0 ? baseUri.getPort() : HttpUrl.defaultPort(baseUri.getScheme()))
                .addPathSegments(base)
                .addPathSegments(metaQuery.getDataLocation());

        if (metaQuery.getLatitude() != null) {
            // Locale.US keeps '.' as the decimal separator on every device locale, and eight
            // decimals are always written: 60.1699 becomes "60.16990000".
            urlBuilder.addQueryParameter("lat", String.format(Locale.US, "%.8f", metaQuery.getLatitude()));
        }

        if (metaQuery.getLongitude() != null) {
            urlBuilder.addQueryParameter("lon", String.format(Locale.US, "%.8f", metaQuery.getLongitude()));
        }

        if (metaQuery.getRadius() != null) {
            // Radius is sent as a whole number: 250.6 is formatted as "251".
            urlBuilder.addQueryParameter("radius", String.format(Locale.US, "%.0f", metaQuery.getRadius()));
        }

        final double[] bbox = metaQuery.getBoundingBox();

        if (bbox != null) {
            // Needs at least four entries, and they are sent in array order, for example
            // "24.90000000,60.10000000,25.00000000,60.20000000".
            final String boundingBoxString = String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f",
                    bbox[0], bbox[1], bbox[2], bbox[3]);
            urlBuilder.addQueryParameter("bbox", boundingBoxString);
        }

        final String[] assetTrackingIds = metaQuery.getAssetTrackingIds();

        if (assetTrackingIds != null) {
            // Values are joined with commas, so {"a","b"} is sent as "a,b"; an empty array sends
            // an empty value.
            final String assetTrackingIdsString = TextUtils.join(",", assetTrackingIds);
            urlBuilder.addQueryParameter("assetTrackingIds", assetTrackingIdsString);
        }

        final String[] allTags = metaQuery.getAllTags();

        if (allTags != null) {
            final String tagsString = TextUtils.join(",", allTags);
            urlBuilder.addQueryParameter("tags_all", tagsString);
        }

        final String[] anyTags = metaQuery.getAnyTags();

        if (anyTags != null) {
            final String tagsString = TextUtils.join(",", anyTags);
            urlBuilder.addQueryParameter("tags_any", tagsString);
        }

        // The building reference is sent unchanged as the building parameter. Proxy queries copy
        // only type, API key and parser, so this code sets none of these filters on them.
        final String buildingId = metaQuery.getBuildingReference();

        if (buildingId != null) {
            urlBuilder.addQueryParameter("building", buildingId);
        }

        return urlBuilder.build();
    }

    /**
     * MetaFeatureFactory is used to create MetaFeature objects from {@code jsonObject}.
     */
    private static List<MetaFeature> createMetaFeatures(final MetaQuery metaQuery,
            final JSONObject jsonObject) {

        // Beacon queries without their own parser get the factory's beacon parser. Every other
        // type passes the query's parser, which may be null, to parseFeatures.
        if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS && metaQuery.getParser() == null) {
            return MetaFeatureFactory.parseFeatures(MetaFeatureFactory.createBeaconParser(), jsonObject);
        }
        return MetaFeatureFactory.parseFeatures(metaQuery.getParser(), jsonObject);
    }

    /**
     * post looks up the listener by the query stored on the result, so setMetaQuery must be called
     * with the same query that was registered.
     */
    private static MetaQueryResult createMetaQueryResult(final MetaQuery metaQuery,
            final List<MetaFeature> metaFeatures) {

        final JSONObject json = createFeatureCollection(metaQuery.getContext(), metaFeatures);
        final MetaQueryResult metaQueryResult = new MetaQueryResult(json);
        metaQueryResult.setMetaQuery(metaQuery);
        metaQueryResult.setMetaFeatures(metaFeatures);
        return metaQueryResult;
    }

    /**
     * Error results carry an empty JSON object. Codes used in this class are 100, 102, 104, 105
     * and 106, plus whatever toQueryErrorCode returns.
     */
    private static MetaQueryResult createMetaQueryResult(final MetaQuery metaQuery,
            final int error,
            final String errorMessage) {

        final MetaQueryResult metaQueryResult = new MetaQueryResult(new JSONObject());
        metaQueryResult.setMetaQuery(metaQuery);
        metaQueryResult.setError(error);
        metaQueryResult.setErrorMessage(errorMessage);
        return metaQueryResult;
    }

    /**
     * Proxy MetaQuery is used to update database. Actual {@code metaQuery} is not wanted here.
     * Proxy avoids updating the database for every instance of actual MetaQuery the application
     * uses.
     */
    private static MetaQuery createProxyMetaQuery(MetaQuery metaQuery) {
        // Only context, data type, API key and parser are copied, under a fixed name that
        // onResponse passes to network logging. Any type that is neither BUILDINGS nor
        // POINTS_OF_INTEREST gets a BEACONS proxy.
        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            return new MetaQuery.Builder(metaQuery.getContext(), MetaQuery.DataType.BUILDINGS)
                    .apiKey(metaQuery.getApiKey())
                    .name("proxy-buildings")
                    .parser(metaQuery.getParser())
                    .build();
        }

        if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            return new MetaQuery.Builder(metaQuery.getContext(), MetaQuery.DataType.POINTS_OF_INTEREST)
                    .apiKey(metaQuery.getApiKey())
                    .name("proxy-pois")
                    .parser(metaQuery.getParser())
                    .build();
        }
        return new MetaQuery.Builder(metaQuery.getContext(), MetaQuery.DataType.BEACONS)
                .apiKey(metaQuery.getApiKey())
                .name("proxy-beacons")
                .parser(metaQuery.getParser())
                .build();
    }

    /**
     * Clearing isReady makes responses still in flight get discarded and installUpdate return
     * early, until init is called again.
     */
    static void destroy() {
        HANDLER.removeCallbacksAndMessages(null);
        LISTENERS.clear();
        isReady = false;
    }

    /**
     * updates database and perform query after update
     */
    private static void fetchUpdateAndQuery(final MetaQuery metaQuery) {

        // The proxy is stored before the request is built, so any query of the same type checked
        // from now on sees isAlreadyUpdatingDatabase as true. The caller's listener is not
        // answered here; the response callback answers it through notifyAllListeners.
        final MetaQuery proxyMetaQuery = createProxyMetaQuery(metaQuery);

        // lock for proxy
        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            MetaLoader.UPDATE_DB_QUERY_BUILDING = proxyMetaQuery;
        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            MetaLoader.UPDATE_DB_QUERY_POI = proxyMetaQuery;
        } else {
            MetaLoader.UPDATE_DB_QUERY_BEACON = proxyMetaQuery;
        }

        final HttpUrl httpUrl = createHttpUrl(proxyMetaQuery);

        updateEtag(proxyMetaQuery, httpUrl.toString());

        final Request request = createRequest(httpUrl, proxyMetaQuery);

        updateRepository(request, metaQuery, proxyMetaQuery);
    }

    /**
     * Looks up the file cache by the full URL string, query parameters included, so queries with
     * different filters are aged separately.
     */
    private static long getModifiedDate(MetaQuery metaQuery) {

        final HttpUrl httpUrl = createHttpUrl(metaQuery);
        final Date date = FileServices.getFileCache().getModifiedDate(httpUrl.toString());
        return date.getTime();
    }

    /**
     * Returns null when the type is not handled or the updater has no update; installUpdate
     * reports a null result as error 104.
     */
    private static File getUpdateFile(MetaQuery metaQuery) {

        File updateFile = null;

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            updateFile = FileServices.getFileUpdater().getUpdate(FileServices.getBuildingsMetaFile());
        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            updateFile = FileServices.getFileUpdater().getUpdate(FileServices.getPoisMetaFile());
        } else if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS) {
            updateFile = FileServices.getFileUpdater().getUpdate(FileServices.getAssetsMetaFile());
        }
        return updateFile;
    }

    /**
     * The callback runs synchronously on the current worker thread. Each case picks the repository
     * work, then posts at most one result; posting removes the listener, so any later post for the
     * same query is a no-op.
     */
    private static void handleLoadRequest(final MetaQuery metaQuery) throws QueryException {

        checkStatus(metaQuery, cache -> {
            Monitor.add("[ CACHE ]", metaQuery + ", " + cache);

            switch (cache.status) {

                case "FOUND_IN_CACHE":
                    // Asks the file updater to fetch an update of this type's meta file, which a
                    // later query can find through isUpdateAvailable and install.
                    updateMetaFile(metaQuery);
                    post(createMetaQueryResult(metaQuery, cache.cache));
                    break;

                case "SYNCHRONIZE_REPOSITORY":
                    // Stores the file's features so later queries are answered with FOUND_IN_CACHE
                    // instead of rereading the file.
                    MetaServices.getRepository().add(cache.cache);
                    updateMetaFile(metaQuery);
                    // Here we query again from repository since we want all possible
                    // features to be fetched, not just the ones fetched from file.
                    post(createMetaQueryResult(metaQuery, MetaServices.getRepository().query(metaQuery)));
                    break;

                case "OFFLINE":
                    post(createMetaQueryResult(metaQuery, cache.cache));
                    break;

                case "UPDATE_AVAILABLE":
                    // installUpdate may post an error for this query itself. The post below then
                    // finds no listener, because that earlier post removed it.
                    installUpdate(metaQuery);
                    // Here we query again from repository since we want all possible
                    // features to be fetched, not just the ones fetched from update file.
                    post(createMetaQueryResult(metaQuery, MetaServices.getRepository().query(metaQuery)));
                    break;

                case "READ_OFFLINE_CACHE":
                    post(createMetaQueryResult(metaQuery, cache.cache));
                    break;

                case "SHOULD_UPDATE_DATABASE":
                    // No result is posted here; the OkHttp callback answers this listener when the
                    // download ends.
                    fetchUpdateAndQuery(metaQuery);
                    break;

                case "DATABASE_UPDATE_IN_PROGRESS":
                    // The listener stays registered and is answered by notifyAllListeners when the
                    // running download for this data type completes.
                    break;

                case "OFFLINE_DATA_UNAVAILABLE":
                    post(createMetaQueryResult(metaQuery, 100,
                            "you have no network"));
                    break;

                // Also handles the ERROR status from checkFile; the message includes the query's
                // string form.
                default:
                    post(createMetaQueryResult(metaQuery, 105,
                            "internal error: " + metaQuery));
            }
        });
    }

    /**
     * These early errors call the listener directly on the calling thread, not through HANDLER. A
     * missing API key is reported before validation, and the listener is never registered in that
     * case.
     */
    private static void handleRequest(final MetaQuery metaQuery,
            final LoadListener listener) {

        if (metaQuery.getApiKey() == null) {
            listener.onLoaded(createMetaQueryResult(metaQuery,
                    102,
                    "API key not set"));
        } else {
            try {
                MetaLoader.validate(metaQuery);
                // Registration must come before handleLoadRequest, because post looks the listener
                // up in LISTENERS.
                addListener(metaQuery, listener);
                handleLoadRequest(metaQuery);
            } catch (InvalidMetaQueryException | QueryException exc) {
                listener.onLoaded(createMetaQueryResult(metaQuery, 102,
                        exc.getMessage()));
            }
        }
    }

    /**
     * True only when the GeoJSON feature array has at least one entry.
     */
    private static boolean hasContent(JSONObject json) {
        return GeoJsonHelper.getFeatures(json).length() > 0;
    }

    static void init() {
        isReady = true;
    }

    /**
     * Steps run in this order: parse, fill the repository, record the ETag, copy over the cached
     * meta file, delete the update file. Any exception skips the remaining steps, so the update
     * file is deleted only after its copy succeeded. The URL is the SDK default metadata URI
     * concatenated with the data location, and the query's own URI is not used.
     */
    private static void installUpdate(MetaQuery metaQuery) {

        if (!isReady) {
            return;
        }

        final File updateFile = getUpdateFile(metaQuery);
        final String url = SdkConfig.getDefault().getMetaDataUri().toString()
                + metaQuery.getDataLocation();

        final File metaFile = FileServices.getFileCache().getFileByUrl(url);

        if (updateFile != null && metaFile != null) {

            try {
                final String contents = FileReader.asString(updateFile);
                final List<MetaFeature> metaFeatures = createMetaFeatures(metaQuery, new JSONObject(contents));
                MetaServices.getRepository().add(metaFeatures);
                FileServices.getFileUpdater().updateEtag(url, updateFile);
                FileWriter.copy(updateFile, metaFile);
                FileWriter.delete(updateFile);
                Monitor.add("[ CACHE ]", "repository updated: " + metaQuery);
            } catch (Exception e) {
                Monitor.e("couldn't update repository: " + e);
                post(createMetaQueryResult(metaQuery, 105, e.getLocalizedMessage()));
            }
        } else {
            Monitor.e("update file not available: " + metaQuery);
            post(createMetaQueryResult(metaQuery, 104, "file does not exist for: " + metaQuery));
        }
    }

    /**
     * Only the three handled types can report true; each checks its own marker field.
     */
    private static boolean isAlreadyUpdatingDatabase(final MetaQuery metaQuery) {

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS && UPDATE_DB_QUERY_BUILDING != null) {
            return true;
        }
        if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST && UPDATE_DB_QUERY_POI != null) {
            return true;
        }
        return metaQuery.getDataType() == MetaQuery.DataType.BEACONS && UPDATE_DB_QUERY_BEACON != null;
    }

    /**
     * Convenience method for asynchronous loading.
     */
    public static void load(final MetaQuery metaQuery, final LoadListener listener) {

        // Returns at once. The work runs on AsyncTask's shared thread pool, so several loads can
        // run at the same time, and results arrive later through the listener.
        final QueryTask queryTask = new QueryTask(metaQuery, listener);

        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every registered listener whose query has the same data type is re-queried against the
     * repository with its own query, and the result is posted. post removes each entry, which
     * ConcurrentHashMap allows during iteration. If one query fails, the failure is logged and
     * that listener stays registered.
     */
    private static void notifyAllListeners(final MetaQuery metaQuery) {
        for (ConcurrentHashMap.Entry<MetaQuery, LoadListener> entry : LISTENERS.entrySet()) {
            final LoadListener listener = entry.getValue();
            final MetaQuery query = entry.getKey();

            if (query.getDataType() == metaQuery.getDataType()) {
                try {
                    post(createMetaQueryResult(query, MetaServices.getRepository().query(query)), listener);
                } catch (QueryException exc) {
                    Monitor.e(exc);
                }
            }
        }
    }

    /**
     * Gives the same error code and message to every registered listener of the data type, and
     * removes each of them.
     */
    private static void notifyErrorAllListeners(final MetaQuery metaQuery,
            final int error,
            final String errorMessage) {

        for (ConcurrentHashMap.Entry<MetaQuery, LoadListener> entry : LISTENERS.entrySet()) {
            final LoadListener listener = entry.getValue();
            final MetaQuery query = entry.getKey();

            if (query.getDataType() == metaQuery.getDataType()) {
                post(createMetaQueryResult(query, error, errorMessage), listener);
            }
        }
    }

    private static void post(final MetaQueryResult result) {

        // The listener is removed whether or not one was found, so a listener gets at most one
        // result per registered query.
        final LoadListener listener = LISTENERS.get(result.getMetaQuery());

        if (listener != null) {
            HANDLER.post(() -> listener.onLoaded(result));
        }

        LISTENERS.remove(result.getMetaQuery());
    }

    /**
     * Matching keys are collected first and removed afterwards. Results already handed to HANDLER
     * are still delivered.
     */
    @SuppressWarnings("unused")
    public static void removeListener(final LoadListener listener) {

        final ArrayList<MetaQuery> list = new ArrayList<>();

        for (ConcurrentHashMap.Entry<MetaQuery, LoadListener> entry : LISTENERS.entrySet()) {
            if (entry.getValue().equals(listener)) {
                list.add(entry.getKey());
            }
        }

        for (MetaQuery metaQuery : list) {
            LISTENERS.remove(metaQuery);
        }
    }

    /**
     * Compares the current time with the date the file cache holds for the query's URL; the test
     * is strict. Data written 25 hours ago gives 90,000,000 > 86,400,000, so true; exactly 24
     * hours gives false.
     */
    @SuppressWarnings("RedundantIfStatement")
    private static boolean shouldUpdate(final MetaQuery metaQuery) {

        // UPDATE_INTERVAL_IN_MILLIS is 1000 × 60 × 60 × 24 = 86,400,000 ms, so data modified more
        // than a day ago is refreshed.
        if (System.currentTimeMillis() - getModifiedDate(metaQuery) > MetaLoader.UPDATE_INTERVAL_IN_MILLIS) {
            return true;
        }
        return false;
    }

    /**
     * Only the three handled types trigger a download; any other type does nothing.
     */
    private static void updateMetaFile(final MetaQuery metaQuery) {

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            FileServices.getFileUpdater().downloadUpdate(FileServices.getBuildingsMetaFile());
        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            FileServices.getFileUpdater().downloadUpdate(FileServices.getPoisMetaFile());
        } else if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS) {
            FileServices.getFileUpdater().downloadUpdate(FileServices.getAssetsMetaFile());
        }
    }

    /**
     * Re-registers the URL in the file cache with the meta file, no ETag, and the current time as
     * both time arguments; getModifiedDate reads this same cache by URL string.
     */
    private static void updateModifiedDate(final HttpUrl httpUrl, final File metaFile) {

        FileServices.getFileCache().add(httpUrl.toString(), metaFile, null,
                System.currentTimeMillis(),
                System.currentTimeMillis());
    }

    /**
     * Makes a network request and handles response from meta server.
     *
     * @param request    instance of actual network request
     * @param actual     contains data used for failed query
     * @param proxy where data is fetched and written to disk
     */
    private static void updateRepository(final Request request,
            final MetaQuery actual,
            final MetaQuery proxy) {

        // The call is asynchronous: both callbacks run on an OkHttp thread, and listeners are
        // reached through post.
        final Call call = DEFAULT_OK_HTTP_CLIENT.newCall(request);

        call.enqueue(new Callback() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onFailure(final Call call,
                    final IOException exc) {

                Monitor.e("failed to load from meta: query=" + actual + ", " + exc);
                // Clearing the proxy marker lets the next query of this type start a new download.
                resetDbUpdateQuery(proxy);
                notifyErrorAllListeners(actual,
                        104,
                        exc.getMessage());
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public void onResponse(final Call call,
                    final Response response) throws IOException {

                // After destroy, the body is closed so the connection is released, and nothing
                // else is done.
                if (!isReady) {
                    response.body().close();
                    return;
                }

                // validateResponse's result selects one of three paths: "OK", "NOT_MODIFIED", or
                // any other code, which is turned into a query error.
                final String code = validateResponse(response);

                if (code == "OK") {
                    try {
                        // string() reads and closes the body, so it can be read only once.
                        final String body = response.body().string();
                        final long size = FileWriter.getSizeInBytes(body);
                        final long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                        Monitor.logNetworkActivityInfo(actual.getContext(), proxy.getName(), size, duration, response.code());
                        NetworkStats.add(request.url().toString(), response.code(), size, duration);

                        // Records the ETag and expiry for the request URL before parsing. The null
                        // file is replaced by updateModifiedDate once content has been written.
                        FileServices.getFileCache().add(request.url().toString(),
                                null,
                                getEtag(response),
                                System.currentTimeMillis(),
                                getExpiry(actual));

                        // The marker is cleared before parsing, so the JSONException branch does
                        // not need to clear it.
                        resetDbUpdateQuery(proxy);
                        final JSONObject jsonObject = new JSONObject(body);

                        if (MetaLoader.hasContent(jsonObject)) {

                            if (actual.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
                                MetaServices.setPoiJson(jsonObject);
                            } else if (actual.getDataType() == MetaQuery.DataType.BUILDINGS) {
                                MetaServices.setBuildingJson(jsonObject);
                            } else if (actual.getDataType() == MetaQuery.DataType.BEACONS) {
                                MetaServices.setAssetsJson(jsonObject);
                            }

                            // The file is written and registered before features enter the
                            // repository. Listeners are notified last, so their repository queries
                            // include the new features.
                            final File metaFile = writeToFile(actual, body);
                            updateModifiedDate(request.url(), metaFile);
                            final List<MetaFeature> metaFeatures = createMetaFeatures(actual, jsonObject);
                            MetaServices.getRepository().add(metaFeatures);

                            notifyAllListeners(actual);
                        } else {
                            Monitor.e("server returned no results: " + response);
                            // An empty feature list leaves the file and repository unchanged, but
                            // listeners are still answered from the repository.
                            notifyAllListeners(actual);
                        }
                    } catch (JSONException exc) {
                        Monitor.e("invalid meta JSON: " + exc);
                        notifyErrorAllListeners(actual,
                                106,
                                exc.getMessage());
                    } catch (IOException exc) {
                        Monitor.e("failed to load from meta: query=" + actual + ", " + exc);
                        resetDbUpdateQuery(proxy);
                        notifyErrorAllListeners(actual,
                                104,
                                exc.getMessage());
                    }
                } else if (code == "NOT_MODIFIED") {
                    // A not-modified response carries no body, so size is logged as 0, and the
                    // request URL is logged instead of the proxy name.
                    final long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                    Monitor.logNetworkActivityInfo(actual.getContext(), request.url().toString(), 0, duration, response.code());
                    NetworkStats.add(request.url().toString(), response.code(), 0, duration);
                    response.body().close();
                    resetDbUpdateQuery(proxy);

                    List<MetaFeature> metaFeatures;

                    try {
                        metaFeatures = MetaServices.getRepository().query(actual);
                    } catch (QueryException exc) {
                        metaFeatures = new ArrayList<>();
                    }

                    // Reached when the repository has nothing for this query or the query threw.
                    // The type's meta file on disk is reparsed, its date refreshed and its
                    // features added before listeners are notified.
                    if (metaFeatures.isEmpty()) {
                        File metaFile;
                        JSONObject jsonObject;
                        if (actual.getDataType() == MetaQuery.DataType.BUILDINGS) {
                            metaFile = FileServices.getBuildingsMetaFile();
                            updateModifiedDate(request.url(), metaFile);
                            jsonObject = FileReader.asJSONObject(metaFile);
                            MetaServices.setBuildingJson(jsonObject);
                            metaFeatures = createMetaFeatures(actual, jsonObject);
                            MetaServices.getRepository().add(metaFeatures);

                        } else if (actual.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
                            metaFile = FileServices.getPoisMetaFile();
                            updateModifiedDate(request.url(), metaFile);
                            jsonObject = FileReader.asJSONObject(metaFile);
                            MetaServices.setPoiJson(jsonObject);
                            metaFeatures = createMetaFeatures(actual, jsonObject);
                            MetaServices.getRepository().add(metaFeatures);

                        } else if (actual.getDataType() == MetaQuery.DataType.BEACONS) {
                            metaFile = FileServices.getAssetsMetaFile();
                            updateModifiedDate(request.url(), metaFile);
                            jsonObject = FileReader.asJSONObject(metaFile);
                            MetaServices.setAssetsJson(jsonObject);
                            metaFeatures = createMetaFeatures(actual, jsonObject);
                            MetaServices.getRepository().add(metaFeatures);
                        }
                        notifyAllListeners(actual);
                    } else {
                        notifyAllListeners(actual);
                    }
                } else {
                    Monitor.e("failed to load from meta: query=" + actual + ", response=" + response);
                    response.body().close();
                    resetDbUpdateQuery(proxy);
                    // The message carries the HTTP status, for example "http response code: 500".
                    notifyErrorAllListeners(actual,
                            toQueryErrorCode(code),
                            "http response code: " + response.code()
                    );
                }
            }
        });
    }

    private static void resetDbUpdateQuery(final MetaQuery metaQuery) {

        // Reference comparison means only the exact proxy instance held in a field clears it; an
        // older proxy cannot clear a newer one.
        if (metaQuery == MetaLoader.UPDATE_DB_QUERY_BUILDING) {
            MetaLoader.UPDATE_DB_QUERY_BUILDING = null;
        } else if (metaQuery == MetaLoader.UPDATE_DB_QUERY_POI) {
            MetaLoader.UPDATE_DB_QUERY_POI = null;
        } else if (metaQuery == MetaLoader.UPDATE_DB_QUERY_BEACON) {
            MetaLoader.UPDATE_DB_QUERY_BEACON = null;
        }
    }

    /**
     * Checks the integrity of {@code metaQuery}.
     */
    public static void validate(final MetaQuery metaQuery) throws InvalidMetaQueryException {

        if (metaQuery == null) {
            throw new InvalidMetaQueryException("Invalid MetaQuery.");
        }

        // Coordinate counts only when latitude and longitude are both set. With a coordinate, a
        // radius is required and a bounding box is not allowed. Without one, a radius always
        // fails, and a bounding box alone or no area at all passes.
        final boolean hasCoordinate = metaQuery.getLatitude() != null && metaQuery.getLongitude() != null;
        final boolean hasRadius = metaQuery.getRadius() != null;
        final boolean hasBoundingBox = metaQuery.getBoundingBox() != null;

        if (hasCoordinate) {
            // True whenever a bounding box is set, with or without a radius.
            if ((hasRadius && hasBoundingBox) || (!hasRadius && hasBoundingBox)) {
                throw new InvalidMetaQueryException("With coordinate, you must use radius instead of bounding box.");
            } else if (!hasRadius) {
                throw new InvalidMetaQueryException("With coordinate, you must use radius.");
            }
        } else {
            if (hasBoundingBox && hasRadius) {
                throw new InvalidMetaQueryException("With bounding box, you must not use radius.");
            } else if (hasRadius && !hasBoundingBox) {
                throw new InvalidMetaQueryException("With radius, you must set coordinate");
            }
        }

        // A radius of 0 passes this check; -1 throws.
        if (metaQuery.getRadius() != null) {

            if (metaQuery.getRadius() < 0) {
                throw new InvalidMetaQueryException("Radius cannot be 0 or less");
            }
        }
    }

    /**
     * Overwrites the data type's meta file with the raw response body and returns it. Any other
     * type throws IllegalArgumentException before anything is written.
     */
    private static File writeToFile(final MetaQuery metaQuery,
            final String json) {

        File metaFile;

        if (metaQuery.getDataType() == MetaQuery.DataType.BUILDINGS) {
            metaFile = FileServices.getBuildingsMetaFile();
            FileWriter.write(metaFile, json);
        } else if (metaQuery.getDataType() == MetaQuery.DataType.POINTS_OF_INTEREST) {
            metaFile = FileServices.getPoisMetaFile();
            FileWriter.write(metaFile, json);
        } else if (metaQuery.getDataType() == MetaQuery.DataType.BEACONS) {
            metaFile = FileServices.getAssetsMetaFile();
            FileWriter.write(metaFile, json);
        } else {
            throw new IllegalArgumentException("Unknown MetaQuery type: " + metaQuery);
        }
        return metaFile;
    }

    /**
     * Used by code that iterates LISTENERS and already holds the listener; the entry for the
     * result's query is still removed.
     */
    private static void post(final MetaQueryResult result, final LoadListener listener) {

        if (listener != null) {
            HANDLER.post(() -> listener.onLoaded(result));
        }

        LISTENERS.remove(result.getMetaQuery());
    }

    /**
     * Loaded listener also receives {@link MetaQueryResult MetaQueryResults}
     * that are offline updates of data.
     */
    public interface LoadListener {

        /**
         * Called on the main thread for posted results, but on the loading thread for the error
         * results handleRequest returns directly.
         */
        void onLoaded(MetaQueryResult metaQueryResult);
    }

    /**
     * Holds one query and its listener. onPostExecute is not overridden, so results travel through
     * post instead of the task's own completion.
     */
    private static class QueryTask extends AsyncTask<Void, Void, Void> {

        private final MetaQuery query;
        private final LoadListener listener;

        private QueryTask(MetaQuery query, LoadListener listener) {
            super();
            this.query = query;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            handleRequest(query, listener);
            return null;
        }
    }

    private interface StatusCallback {

        /**
         * A QueryException thrown while handling a status propagates back through checkStatus to
         * handleRequest.
         */
        void onStatus(StatusAndCache statusAndCache) throws QueryException;
    }

    /**
     * Thrown by validate; the private constructor keeps creation inside this class.
     */
    public static class InvalidMetaQueryException extends Exception {

        private InvalidMetaQueryException(String message) {
            super(message);
        }
    }

    /**
     * MetaQuery states are in this class.
     */
    private static class StatusAndCache {

        /**
         * Matched against the string cases in handleLoadRequest; an unmatched value such as
         * "ERROR" reaches the default branch.
         */
        private final String status;
        /**
         * Features that go with the status; statuses that carry none get an empty list.
         */
        private final List<MetaFeature> cache;

        @Override
        public String toString() {
            // Reports only the number of features, which keeps the Monitor.add log line in
            // handleLoadRequest short.
            return Utils.toString("StatusAndCache", this,
                    "status=" + status,
                    "results=" + cache.size());
        }

        private StatusAndCache(String status, List<MetaFeature> cache) {
            this.status = status;
            this.cache = cache;
        }
    }
}
