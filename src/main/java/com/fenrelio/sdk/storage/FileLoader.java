/*
 * Fetches files over HTTP with OkHttp and decides, per query, whether to serve a cached copy,
 * download it, refresh it or install a pending update. Each entry point first builds the URL from
 * the FileQuery, then branches on one of six state strings from getCacheState. loadFile does this
 * on the caller's thread. loadAsync runs the same decision on an AsyncTask, and for downloads it
 * enqueues an OkHttp call whose callback saves the body. Listeners wait in a concurrent map keyed
 * by query, and posting a result to the main thread removes them.
 */
package com.fenrelio.sdk.storage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkStats;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class FileLoader extends HttpRequests {

    public interface LoadListener {
        void onLoaded(File file);
        void onError(FileQuery query, QueryException e);
    }

    /**
     * Pairs a file with an integer status; the private constructor means only FileLoader code can
     * create one.
     */
    public static class Result {

        public final int status;
        public final File file;

        private Result(File file, int status) {
            this.file = file;
            this.status = status;
        }

        @Override
        public String toString() {
            return Utils.toString(this,
                    "file=" + Utils.toShortPath(file),
                    "status=" + status
            );
        }
    }

    /**
     * Static, so all FileLoader instances share it; every listener callback is posted here and
     * runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean cacheLogging = false;
    /**
     * Keyed by the query object itself; neither FileQuery nor BaseQuery overrides equals or
     * hashCode, so only the same instance finds its listener. A second registration for one query
     * replaces the first.
     */
    private final ConcurrentHashMap<FileQuery, LoadListener> listeners = new ConcurrentHashMap<>();
    private final OkHttpClient httpClient;

    FileLoader() {
        // Uses the shared client constant inherited from HttpRequests.
        this.httpClient = DEFAULT_OK_HTTP_CLIENT;
    }

    /**
     * Blocking lookup: a download runs on the calling thread, which Android forbids on the main
     * thread. SHOULD_REFRESH hands the refresh to the updater and returns the current file at
     * once, UPDATE_AVAILABLE installs before returning, and offline with no copy throws 107.
     */
    public File loadFile(FileQuery query) throws QueryException {
        final HttpUrl httpUrl = buildUrl(query);
        final String state = getCacheState(query, httpUrl);

        if (cacheLogging) {
            Monitor.add("[ CACHE ]", "get: " + query + ", " + state);
        }

        // The == checks compare string identity; they match because getCacheState returns string
        // literals, and equal literals are interned to one instance.
        if (state == "SHOULD_DOWNLOAD") {
            return downloadFile(query, httpUrl);
        }
        else if (state == "FOUND_IN_CACHE") {
            return query.getFile();
        }
        else if (state == "SHOULD_REFRESH") {
            FileServices.getFileUpdater().downloadUpdate(query.getUrl(), query.getFile());
            return query.getFile();
        }
        else if (state == "READ_OFFLINE_CACHE") {
            return query.getFile();
        }
        else if (state == "OFFLINE_DATA_UNAVAILABLE") {
            throw new QueryException(107, "not found: " + query);
        }
        else if (state == "UPDATE_AVAILABLE") {
            FileServices.getFileUpdater().install(httpUrl.toString(), query.getFile());
            return query.getFile();
        }

        throw new QueryException(108, "failed to load: " + Utils.toShortPath(query.getFile()));
    }

    public void loadAsync(FileQuery query, LoadListener listener) {
        // Runs on the shared thread pool so several loads can proceed in parallel; the task holds
        // the loader only weakly.
        new FetchTask(this, query, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private File downloadFile(FileQuery query, HttpUrl httpUrl) throws QueryException {
        return fetchFile(query, httpUrl, false);
    }

    /**
     * Fallback for responses that are not OK, not-modified or no-content. With a 2048-byte local
     * file, that file is returned and only a log entry records the failed code; with a missing or
     * zero-length file it throws queryError.
     */
    private static File useCachedFile(FileQuery query, HttpUrl httpUrl, Response response, int queryError)
            throws QueryException {
        final File file = query.getFile();
        if (file.exists() && file.length() > 0) {
            Monitor.e("failed to load file. Using cached file: "
                    + "code=" + response.code()
                    + ", file=" + Utils.toShortPath(file));
            response.body().close();
            return file;
        }

        response.body().close();
        throw new QueryException(queryError, "request failed"
                + ", code=" + response.code()
                + ", path=" + httpUrl.uri().getPath());
    }


    void setCacheLogging(boolean loggingOn) {
        this.cacheLogging = loggingOn;
    }


    /**
     * Executes the request synchronously and branches on the state validateResponse derives from
     * it. A QueryException from any branch passes straight out; only IOException is caught and
     * rewrapped as 104.
     */
    private File fetchFile(FileQuery query, HttpUrl httpUrl, boolean isUpdate) throws QueryException {
        final Request request = createRequest(httpUrl, query);
        try {
            final Response response = httpClient.newCall(request).execute();
            final String state = validateResponse(response);
            if (cacheLogging) {
                Monitor.add("[ CACHE ]", "response: " + httpUrl.toString() + ", " + state);
            }

            if (state == "OK") {
                return saveResponse(query, httpUrl, response, isUpdate);
            }
            else if (state == "NOT_MODIFIED") {
                return handleNotModified(query, httpUrl, response, isUpdate);
            }
            else if (state == "NO_CONTENT") {
                // The local copy is deleted before 107 is thrown.
                FileWriter.delete(query.getFile());
                response.body().close();
                throw new QueryException(107, "no content");
            }

            return useCachedFile(query, httpUrl, response, toQueryErrorCode(state));
        }
        catch (IOException e) {
            // The response body is closed by saveResponse before its IOException reaches here.
            if (cacheLogging) {
                Monitor.e("Failed to download file from: " + httpUrl, e);
            }
            throw new QueryException(104, e.getMessage());
        }
    }

    /**
     * The local file stays as is; a zero-byte transfer is logged with its round-trip time, and the
     * new etag and expiry go to the updater for update requests or to the cache otherwise. The
     * body is closed before the started check, so a 109 leaves no open response.
     */
    private static File handleNotModified(FileQuery query, HttpUrl httpUrl, Response response, boolean isUpdate)
            throws QueryException {

        final File file = query.getFile();
        final long tookMillis = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        Monitor.logNetworkActivityInfo(query.getContext(),
                Utils.toShortPath(file),
                0,
                tookMillis,
                response.code());
        NetworkStats.add(httpUrl.toString(), response.code(), 0, tookMillis);
        response.body().close();

        if (!FileServices.isStarted()) {
            throw new QueryException(109, "sdk not started");
        }

        if (isUpdate) {
            FileServices
                    .getFileUpdater()
                    .on304(file, httpUrl.toString(), getEtag(response), getExpiry(query));
        }
        else {
            FileServices
                    .getFileCache()
                    .add(httpUrl.toString(), file, getEtag(response), System.currentTimeMillis(), getExpiry(query));
        }

        return file;
    }

    /**
     * Unlike getUrl, this adds a positive port and all query parameters and does not skip empty
     * path segments; the default path "" yields one empty segment.
     */
    private static HttpUrl buildUrl(FileQuery query) {
        final HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(query.getScheme());
        urlBuilder.host(query.getHost());
        if (query.getPort() > 0) {
            urlBuilder.port(query.getPort());
        }
        for (String segment : query.getPathSegments()) {
            urlBuilder.addPathSegment(segment);
        }
        for (Pair<String, String> queryParam : query.getQueryParams()) {
            urlBuilder.addQueryParameter(queryParam.first, queryParam.second);
        }

        return urlBuilder.build();
    }

    /**
     * Only SHOULD_DOWNLOAD or SHOULD_REFRESH enqueues a request, and it is marked as an update, so
     * the response goes to the updater.
     */
    void updateCached(FileQuery query, LoadListener listener) {
        final HttpUrl httpUrl = buildUrl(query);
        final String state = getCacheState(query, httpUrl);

        if (listener != null) {
            listeners.put(query, listener);
        }

        if (state == "SHOULD_DOWNLOAD") {
            if (cacheLogging) {
                Monitor.add("[ CACHE ]", "update: " + httpUrl.toString() + ", " + state);
            }
            enqueueRequest(query, listener, true);
        }

        else if (state == "SHOULD_REFRESH") {
            // The stored etag is copied onto the query before enqueueRequest builds the request
            // from it.
            query.setEtag(FileServices.getFileCache().getEtag(httpUrl.toString()));
            if (cacheLogging) {
                Monitor.add("[ CACHE ]", "update: " + httpUrl.toString() + ", " + state);
            }
            enqueueRequest(query, listener, true);
        }

        else {
            // Dropped silently: the caller gets neither onLoaded nor onError for a fresh, offline
            // or update-pending entry.
            listeners.remove(query);
        }
    }

    /**
     * Asynchronous counterpart of loadFile, run on the FetchTask thread. Cached outcomes are
     * reported at once through notifyLoaded; only SHOULD_DOWNLOAD goes to the network, and its
     * result arrives later from the OkHttp callback.
     */
    private void loadWithListener(FileQuery query, LoadListener listener) {
        final HttpUrl httpUrl = buildUrl(query);
        final String state = getCacheState(query, httpUrl);

        if (listener != null) {
            listeners.put(query, listener);
        }

        if (cacheLogging) {
            Monitor.add("[ CACHE ]", "request: " + httpUrl.toString() + ", " + state);
        }

        if (state == "SHOULD_DOWNLOAD") {
            downloadAsync(query, listener);
        }
        else if (state == "FOUND_IN_CACHE") {
            notifyLoaded(query, query.getFile());
        }
        else if (state == "SHOULD_REFRESH") {
            FileServices.getFileUpdater().downloadUpdate(query.getUrl(), query.getFile());
            notifyLoaded(query, query.getFile());
        }
        else if (state == "READ_OFFLINE_CACHE") {
            notifyLoaded(query, query.getFile());
        }
        else if (state == "OFFLINE_DATA_UNAVAILABLE") {
            // Reported with 100 here, whereas loadFile throws 107 for the same state.
            notifyError(query, new QueryException(100, "no connection"));
        }
        else if (state == "UPDATE_AVAILABLE") {
            FileServices.getFileUpdater().install(httpUrl.toString(), query.getFile());
            notifyLoaded(query, query.getFile());
        }
        else {
            Monitor.e("Unhandled query: " + query + ", " + state);
            listeners.remove(query);
        }
    }

    private void downloadAsync(FileQuery query, LoadListener listener) {
        enqueueRequest(query, listener, false);
    }

    /**
     * Hands the call to OkHttp's dispatcher; both callbacks run on OkHttp threads and reach the
     * listener only through notifyLoaded or notifyError. The update flag decides whether saved
     * results go to the updater or the cache.
     */
    private void enqueueRequest(final FileQuery query, final LoadListener listener, final boolean update) {
        final HttpUrl httpUrl = buildUrl(query);
        final Request request = createRequest(httpUrl, query);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure before any response arrives is reported as 104.
                notifyError(query, new QueryException(104, e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    File file;
                    String state =  validateResponse(response);
                    if (cacheLogging) {
                        Monitor.add("[ CACHE ]", "response: " + httpUrl.toString() + ", " + state);
                    }

                    if (state == "OK") {
                        file = saveResponse(query, httpUrl, response, update);
                        response.body().close();
                        notifyLoaded(query, file);
                    }

                    else if (state == "NOT_MODIFIED") {
                        file = handleNotModified(query, httpUrl, response, update);
                        response.body().close();
                        notifyLoaded(query, file);
                    }

                    else if (state == "NO_CONTENT") {
                        FileWriter.delete(query.getFile());
                        response.body().close();
                        notifyError(query, new QueryException(toQueryErrorCode(state), "no content"));
                    }

                    else {
                        // Any other state still counts as loaded when useCachedFile finds a usable
                        // local copy; otherwise its QueryException lands in the catch below.
                        file = useCachedFile(query, httpUrl, response, toQueryErrorCode(state));
                        response.body().close();
                        notifyLoaded(query, file);
                    }
                }
                catch (IOException e) {
                    // Here an IOException maps to 105, while the synchronous path uses 104.
                    response.body().close();
                    notifyError(query, new QueryException(105, e.getMessage()));
                }
                catch (QueryException e) {
                    response.body().close();
                    notifyError(query, e);
                }
            }
        });
    }

    /**
     * Online and cached gives UPDATE_AVAILABLE if the updater holds one, else SHOULD_REFRESH when
     * expired or a newer copy is requested, else FOUND_IN_CACHE; online and uncached gives
     * SHOULD_DOWNLOAD. For example, online with an expired cached file and any other etag returns
     * SHOULD_REFRESH.
     */
    private static String getCacheState(FileQuery query, HttpUrl httpUrl) {
        final boolean isCached = isCachedLocally(httpUrl);
        if (NetworkUtils.isNetworkAvailable(query.getContext())) {
            if (isCached) {
                if (FileServices.getFileUpdater().isUpdateAvailable(query.getFile())) {
                    return "UPDATE_AVAILABLE";
                }
                else if (hasExpired(httpUrl) || requestingNewerThanLocallyCached(query, httpUrl)) {
                    // Test etag when network is available
                    String etag = FileServices.getFileCache().getEtag(httpUrl.toString());
                    // A cached etag equal to this fixed marker keeps an otherwise stale entry as
                    // FOUND_IN_CACHE.
                    if (etag != null && etag.equals("debug.etag.ok")) {
                        return "FOUND_IN_CACHE";
                    }
                    return "SHOULD_REFRESH";
                }
                else {
                    return "FOUND_IN_CACHE";
                }
            }
            else {
                return "SHOULD_DOWNLOAD";
            }
        }
        else {
            if (isCached) {
                return "READ_OFFLINE_CACHE";
            }
            else {
                return "OFFLINE_DATA_UNAVAILABLE";
            }
        }
    }


    /**
     * Cached means the cache maps this URL to a file that still exists on disk; a mapping whose
     * file was deleted counts as not cached.
     */
    private static boolean isCachedLocally(HttpUrl httpUrl) {
        File file = FileServices.getFileCache().getFileByUrl(httpUrl.toString());
        return file != null && file.exists();
    }

    /**
     * Holds the loader weakly, so if it was garbage-collected before the task runs, nothing
     * happens and the listener is never called.
     */
    private static class FetchTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<FileLoader> loaderRef;
        private final FileQuery query;
        private final LoadListener listener;

        private FetchTask(FileLoader loader, FileQuery query, LoadListener listener) {
            this.loaderRef = new WeakReference<>(loader);
            this.query = query;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final FileLoader loader = loaderRef.get();
            if (loader != null) {
                loader.loadWithListener(query, listener);
            }
            return null;
        }
    }

    private static void writeResponseToFile(File file, Response response) throws IOException {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(response.body().source());
            // Closing inside the try flushes the buffer, so a flush failure also goes through the
            // catch below.
            sink.close();
        }
        catch (IOException e) {
            if (sink != null) {
                // Part of the body may already be consumed, so the copy is not attempted.
                try {
                    sink.close();
                }
                catch (IOException ignored) {
                }
                throw e;
            }
            // If the Okio sink cannot be opened, the body stream is handed to FileWriter.copy instead.
            Monitor.e("Okio failed to write file: " + file.getName() + ", automatic retry", e);
            FileWriter.copy(response.body().byteStream(), file);
        }
    }

    /**
     * Writes the body to the query's file, logs size and round-trip time, then records etag and
     * expiry with the updater or the cache. A reply sent at 1000 ms and received at 1250 ms logs
     * tookMillis 250. If the SDK is not started, the file is already written but 109 is thrown and
     * nothing is recorded.
     */
    private static File saveResponse(FileQuery query, HttpUrl httpUrl, Response response, boolean isUpdate)
            throws IOException, QueryException {

        File file = query.getFile();
        try {
            writeResponseToFile(file, response);
        }
        catch (IOException e) {
            // Closed here because the IOException escapes before the close further down.
            response.body().close();
            throw e;
        }

        final long fileSize = FileWriter.getSizeInBytes(file);
        final long tookMillis = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        Monitor.logNetworkActivityInfo(query.getContext(),
                Utils.toShortPath(file),
                fileSize,
                tookMillis,
                response.code());
        NetworkStats.add(httpUrl.toString(), response.code(), fileSize, tookMillis);
        response.body().close();

        if (!FileServices.isStarted()) {
            throw new QueryException(109, "sdk not started");
        }

        if (isUpdate) {
            FileServices
                    .getFileUpdater()
                    .on200(file, httpUrl.toString(), getEtag(response), getExpiry(query));
        }
        else {
            FileServices
                    .getFileCache()
                    .add(httpUrl.toString(), file, getEtag(response), System.currentTimeMillis(), getExpiry(query));
        }

        return file;
    }

    /**
     * Posting means onLoaded runs later on the main thread, never inside this call; with no
     * registered listener the result is discarded.
     */
    private void notifyLoaded(FileQuery query, File file) {
        final LoadListener listener = takeListener(query);
        if (listener != null) {
            mainHandler.post(() -> listener.onLoaded(file));
        }
    }

    private void notifyError(FileQuery query, QueryException e) {
        final LoadListener listener = takeListener(query);
        if (listener != null) {
            mainHandler.post(() -> listener.onError(query, e));
        }
    }

    /**
     * Atomic remove, so each registered listener is notified at most once.
     */
    private LoadListener takeListener(FileQuery query) {
        return listeners.remove(query);
    }

    /**
     * Removes every pending listener and every callback queued on the static main handler,
     * including ones posted by other FileLoader instances.
     */
    void clearAll() {
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
