/*
 * Downloads zipped EID files over HTTP and installs them. enqueueDownloads records each task's URL
 * in pendingUrls, skipping URLs already in flight, and sends an authorized GET through one shared
 * OkHttp client. Each response goes to an ExtractTask, which writes the zip to a per-key
 * directory, checks and extracts its entries, and hands the sqlite file to the location source.
 * After a successful install the file is cached for 30 days and the directory is removed. When
 * pendingUrls becomes empty, the QueueEmptyListener fires.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.fenrelio.sdk.location.BaseLocationSource;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.storage.FileWriter;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkStats;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

class EidDownloader
{
    static class DownloadTask
    {
        private final Uri uri;
        private final String buildingRef;
        private final Date date;
        /**
         * When set, the extraction runs on the thread pool instead of AsyncTask's serial executor,
         * so several extractions can proceed at once.
         */
        private boolean parallel = false;

        DownloadTask(Uri uri, String buildingRef, Date date) {
            this.uri = uri;
            this.buildingRef = buildingRef;
            this.date = date;
        }

        @Override
        public String toString() {
            return Utils.toString("DownloadTask", this,
                    "buildingRef=" + buildingRef,
                    "date=" + date
            );
        }

        Date getDate() {
            return date;
        }

        void setParallel(boolean flag) {
            parallel = flag;
        }
    }

    interface QueueEmptyListener {
        void onQueueEmpty();
    }

    /**
     * Shared by every instance, with 30-second connect, write and read timeouts and a network
     * interceptor for traffic accounting.
     */
    private static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(101));
        httpClient = builder.build();
    }

    private final String apiKey;
    private final String cacheDir;
    /**
     * Holds URLs whose downloads have started and not yet been released. It drives both duplicate
     * suppression and the queue-empty signal.
     */
    private List<String> pendingUrls = Collections.synchronizedList(new ArrayList<String>());
    private List<Callback> calls = Collections.synchronizedList(new ArrayList<Callback>());
    /**
     * Holds extractions started and not yet finished, so cancelAll can cancel them. Each task
     * removes itself in onPostExecute.
     */
    private List<ExtractTask> tasks = Collections.synchronizedList(new ArrayList<ExtractTask>());
    private Context context;
    /**
     * Set once by cancelAll and never reset, so responses arriving afterwards are closed instead
     * of extracted.
     */
    private boolean cancelled = false;
    private QueueEmptyListener listener;

    EidDownloader(Context context, SdkConfig config) {
        this.apiKey = config.getApiKey();
        // All extractions happen under the eid directory of the file cache, which is created here
        // if absent.
        File dir = FileServices.getFileCache().getFileByName("eid");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.cacheDir = dir.getAbsolutePath();
        this.context = context.getApplicationContext();
    }

    void setListener(QueueEmptyListener listener) {
        this.listener = listener;
    }

    void enqueueDownloads(List<DownloadTask> tasks) {
        List<DownloadTask> handled = new ArrayList<>();
        // The check and the add happen under one lock, so two concurrent calls cannot both claim
        // the same URL. A task whose URL is already pending is dropped, not deferred, and
        // downloads start outside the lock.
        synchronized (pendingUrls) {
            for (DownloadTask task : tasks) {
                if (!pendingUrls.contains(task.uri.toString())) {
                    pendingUrls.add(task.uri.toString());
                    handled.add(task);
                }
            }
        }
        for (DownloadTask task : handled) {
            startDownload(task);
        }
    }

    private void startDownload(DownloadTask task) {
        Request targetRequest = buildRequest(toHttpUrl(task.uri), apiKey);
        DateFormat df = new DateFormat();
        String dFormatted = (String) df.format("yyyyMMddT000000Z", task.date.getTime());
        // The key, buildingRef_date, names both the extraction directory and the zip file. The
        // part before its first underscore later names the sqlite file.
        String etagKey = joinKey(task.buildingRef, dFormatted);
        enqueueCall(task, targetRequest, cacheDir, etagKey);
    }

    static Uri buildUri(Uri baseUri, String buildingRef, String dFormatted) {
        // Appends the archive name to the base; for example, ref B1 gives <base>/B1_<date>.zip.
        return Uri.parse(baseUri.toString() + File.separator + buildingRef + "_" + dFormatted + ".zip");
    }

    private static HttpUrl toHttpUrl(Uri uri) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(uri.getScheme());
        urlBuilder.host(uri.getHost());
        // Uri.getPort returns -1 when no port is given, so the scheme default is kept. Query and
        // fragment are not copied.
        if (uri.getPort() > 0) {
            urlBuilder.port(uri.getPort());
        }
        for (String s : uri.getPathSegments()) {
            urlBuilder.addPathSegment(s);
        }
        return urlBuilder.build();
    }

    private static Request buildRequest(HttpUrl url, String apiKey) {
        Request.Builder requestBuilder = new Request.Builder().get();
        requestBuilder.url(url);
        requestBuilder.header("Authorization", apiKey);
        return requestBuilder.build();
    }

    private static String joinKey(String buildingRef, String dFormatted) {
        return buildingRef + "_" + dFormatted;
    }

    private void enqueueCall(final DownloadTask task, Request request, final String cacheDir, final String etagKey) {
        final Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(this);
                // The status code is not looked at here; any response body goes to extraction.
                if (!cancelled) {
                    ExtractTask extractTask = new ExtractTask();
                    tasks.add(extractTask);
                    extractTask.setup(EidDownloader.this, task, cacheDir, etagKey, response);
                    if (task.parallel) {
                        extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        extractTask.execute();
                    }
                } else {
                    // After cancellation the body is closed to release the connection and the URL
                    // is freed, but the queue-empty listener is not called on this path.
                    response.body().close();
                    pendingUrls.remove(task.uri.toString());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(this);
                pendingUrls.remove(task.uri.toString());
                Monitor.e("eid update failed: " + etagKey + ", " + e.getLocalizedMessage());
                // A failure that empties the queue still reports it, so the listener fires even
                // when the last download failed.
                if (pendingUrls.isEmpty()) {
                    Monitor.add("[  EID  ]", "download queue is empty");
                    if (listener != null) {
                        listener.onQueueEmpty();
                    }
                }
            }
        };
        calls.add(callback);
        httpClient.newCall(request).enqueue(callback);
    }

    void cancelAll() {
        // Only extractions are cancelled. HTTP calls already in flight still complete and are
        // discarded by the flag check in onResponse.
        cancelled = true;
        synchronized (tasks) {
            for (ExtractTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Turns one HTTP response into an installed EID file. The downloader is held weakly, and the
     * work is skipped if it has been collected.
     */
    private static class ExtractTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<EidDownloader> downloader;
        private String cacheDir;
        private String fileName;
        private Response response;
        private EidDownloader.DownloadTask task;

        private static void storeInCache(Uri uri, File file, Response response) {
            Calendar end = Calendar.getInstance();
            // Entries expire 30 days after installation and are keyed by the full download URL,
            // the same string the updater looks up to decide whether a file still needs
            // downloading.
            end.add(Calendar.DAY_OF_YEAR, 30);
            FileServices.getFileCache().add(uri.toString(), file, readEtag(response), System.currentTimeMillis(), end.getTime().getTime());
        }

        @Override
        protected void onCancelled() {
            Monitor.d("cancelled " + this);
        }

        private void setup(EidDownloader downloader, EidDownloader.DownloadTask task, String cacheDir, String fileName, Response response) {
            this.downloader = new WeakReference<>(downloader);
            this.task = task;
            this.cacheDir = cacheDir;
            this.fileName = fileName;
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            EidDownloader downloader = this.downloader.get();
            if (downloader != null) {
                processDownload(task.uri, cacheDir, fileName, response);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            EidDownloader downloader = this.downloader.get();
            if (downloader != null) {
                downloader.tasks.remove(this);
            }
        }

        private void processDownload(Uri uri, String cacheDir, String fileName, Response response) {
            // Cancellation is checked between the costly steps so a cancelled task stops before
            // the next write, extraction or install. Returning early leaves the URL in
            // pendingUrls.
            if (isCancelled()) {
                return;
            }
            File zipFile;
            File dir = new File(cacheDir + File.separator + fileName + File.separator);
            dir.mkdirs();
            File file = new File(dir.getAbsolutePath() + File.separator + fileName + ".zip");
            if (isCancelled()) {
                return;
            }
            try {
                writeResponse(file, response);
                long size = FileWriter.getSizeInBytes(file);
                // Elapsed time is the gap in milliseconds between request sent and response
                // received. It is logged together with file size and status code.
                long time = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                Monitor.logNetworkActivityInfo(downloader.get().context, fileName, size, time, response.code());
                NetworkStats.add(uri.toString(), response.code(), size, time);
                if (isCancelled()) {
                    return;
                }
                ZipFile zf = new ZipFile(file);
                // Entries are checked before extractAll, so a bad archive is rejected before
                // anything is extracted from it.
                checkEntries(zf, dir);
                zf.extractAll(dir.getAbsolutePath());
                if (isCancelled()) {
                    return;
                }
                // For key B1_<date> this yields B1, so the archive must contain B1.sqlite. A
                // building ref containing an underscore would be cut at that underscore.
                String filename = fileName.substring(0, fileName.indexOf("_"));
                zipFile = new File(dir.getAbsolutePath() + File.separator + filename + ".sqlite");
                if (zipFile.exists()) {
                    final File sqlite = zipFile;
                    // Installation reports back asynchronously. Only on success is the file cached
                    // and the working directory deleted, so a failed install leaves the files in
                    // place and the URL uncached for a later download.
                    LocationModuleProvider.getInstance().getLocationSource().addBeaconMappings(sqlite, new BaseLocationSource() {
                        @Override
                        public void onEidInstalled(boolean result) {
                            if (result) {
                                storeInCache(uri, sqlite, response);
                                Monitor.add("[  EID  ]", "updated: " + task);
                                FileWriter.delete(dir);
                            }
                        }
                    });
                } else {
                    Monitor.add("[  EID  ]", "update failed: " + task + ", file not found");
                }
            } catch (IOException e) {
                Monitor.e("eid update failed: " + task + ", " + e.getLocalizedMessage());
                // The body is closed on write or zip errors to free the connection, and the task
                // then goes on to release its URL.
                response.body().close();
            } catch (ZipException e) {
                Monitor.e("eid update failed: " + task + ", " + e.getLocalizedMessage());
                response.body().close();
            }
            // The URL is released even after a failed attempt, so a later enqueue can retry it.
            // Whichever extraction empties the queue reports it, unless it was cancelled.
            downloader.get().pendingUrls.remove(uri.toString());
            if (isCancelled()) {
                return;
            }
            if (downloader.get().pendingUrls.isEmpty()) {
                Monitor.add("[  EID  ]", "download queue is empty");
                if (downloader.get().listener != null) {
                    downloader.get().listener.onQueueEmpty();
                }
            }
        }

        /**
         * Each entry's canonical target must be the directory itself or lie below it. For example,
         * with dir /c/eid/K an entry ../x resolves to /c/eid/x, which lacks the /c/eid/K/ prefix
         * and throws.
         */
        private static void checkEntries(ZipFile zf, File dir) throws ZipException, IOException {
            String basePath = dir.getCanonicalPath();
            String base = basePath + File.separator;
            for (Object o : zf.getFileHeaders()) {
                String name = ((FileHeader) o).getFileName();
                String target = new File(dir, name).getCanonicalPath();
                if (!target.equals(basePath) && !target.startsWith(base)) {
                    throw new ZipException("invalid zip entry: " + name);
                }
            }
        }

        private static void writeResponse(File file, Response response) throws IOException {
            // The sink is closed in finally so a failed copy doesn't hold the file open. The
            // response body is left to the caller.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                BufferedSource source = response.body().source();
                sink.writeAll(source);
            } finally {
                sink.close();
            }
        }

        private static String readEtag(Response response) {
            Headers headers = response.headers();
            // The header name must match exactly, case included. The first ETag wins, and an empty
            // string is returned when there is none.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.name(i).equals("ETag")) {
                    return headers.value(i);
                }
            }
            return "";
        }
    }
}
