package com.fenrelio.sdk.telemetry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.fenrelio.sdk.common.SdkInfo;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.NetworkUtils;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodically fetches the beacon filter lists, builds a payload from the store and sends it,
 * either directly or through a scheduled job.
 */
class TelemetrySender {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for all senders, with 10 second timeouts on connect, write and read.
     */
    private static final OkHttpClient httpClient;

    static {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(103));
        httpClient = builder.build();
    }

    private Context context;
    private TelemetryConfig config;
    private final TelemetryStore store;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    TelemetrySender(Context context, TelemetryConfig config) {

        // Keeps the application context so a sender does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.config = config;
        this.store = new TelemetryStore();
    }

    private void startFetch() {
        new UploadTask(this).execute();
    }

    /**
     * Holds the sender weakly, so a queued or running task does not keep it from being collected.
     * A collected sender makes the task a no-op and stops rescheduling.
     */
    private static class UploadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<TelemetrySender> senderRef;

        private UploadTask(TelemetrySender sender) {
            this.senderRef = new WeakReference<>(sender);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final String threadName = Thread.currentThread().getName();
            // Renames the pooled worker thread for diagnostics and restores the old name before
            // returning.
            Thread.currentThread().setName(toString());

            final TelemetrySender sender = senderRef.get();
            if (sender != null) {

                final boolean hasEvents = sender.store.hasPendingEvents();
                if (hasEvents) fetchList(sender);
                else Monitor.add("[ TLMTR ]", "Telemetry has nothing to send");
            }

            Thread.currentThread().setName(threadName);
            return null;
        }

        /**
         * Returns true only for a successful HTTP status. The response is closed on both branches.
         */
        private boolean postPackage(TelemetrySender sender, JSONArray jsonArray, String debug) throws UnsupportedEncodingException {

            boolean successful;
            final HttpUrl captureUri = sender.buildCaptureUrl();
            final Request request = sender.buildCaptureRequest(captureUri, jsonArray);

            try {
                final Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    Monitor.add("[ TLMTR ]", "Telemetry package sent: " + captureUri.toString() + ", " + debug);
                    response.close();
                    successful = true;

                } else {
                    Monitor.e("failed to send Telemetry package: " + response);
                    response.close();
                    successful = false;
                }

            } catch (IOException e) {
                Monitor.e("failed to send Telemetry package: " + e.getMessage());
                successful = false;
            }

            return successful;
        }

        /**
         * The lists response carries the beacon filters, so it must be fetched before the payload
         * can be built.
         */
        private void fetchList(TelemetrySender sender) {

            try {
                final Request request = sender.buildListRequest(sender.buildListsUrl());
                final Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    processList(sender, response.body().string());

                } else {
                    Monitor.e("failed to fetch list: " + response);
                    response.close();
                }

            } catch (IOException e) {
                Monitor.e(e);
            }
        }

        private static TelemetryStore.FilterConfig parseKnownBeacons(JSONObject jsonObject) {
            return parseFilter(jsonObject, "kb");
        }

        private static TelemetryStore.FilterConfig parseUnknownBeacons(JSONObject jsonObject) {
            return parseFilter(jsonObject, "ub");
        }

        /**
         * With the key missing, the result is enabled with an empty list and useFilter on. That
         * drops every known beacon and keeps every unknown one. If parsing throws midway, the
         * beacons read so far are kept and both flags stay true.
         */
        private static TelemetryStore.FilterConfig parseFilter(JSONObject jsonObject, String key) {

            List<String> beacons = new ArrayList<>();
            boolean enabled = true;
            boolean useFilter = true;
            if (jsonObject.has(key)) {
                try {
                    JSONObject beaconListObject = jsonObject.getJSONObject(key);
                    if (beaconListObject.has("beacons")) {
                        JSONArray beaconsArray = beaconListObject.getJSONArray("beacons");
                        for (int j = 0; j < beaconsArray.length(); j++) {
                            beacons.add(beaconsArray.getString(j));
                        }
                    }

                    enabled = beaconListObject.optBoolean("enabled", true);
                    useFilter = beaconListObject.optBoolean("use_filter", true);

                } catch (JSONException e) {
                    Monitor.e(e);
                    e.printStackTrace();
                }
            }

            return new TelemetryStore.FilterConfig(key, beacons, enabled, useFilter);
        }

        private void processList(TelemetrySender sender, String content) {

            try {
                final JSONObject jsonObject = new JSONObject(content);
                final long currentTime = System.currentTimeMillis();
                final JSONArray jsonArray = sender.store.buildPayload(
                        currentTime,
                        parseKnownBeacons(jsonObject),
                        parseUnknownBeacons(jsonObject));
                final String beaconList = describeBeacons(jsonArray);

                // Stored data is removed only after a dispatch reports success.
                boolean success = dispatch(sender, jsonArray, beaconList);
                if (success) {
                    sender.store.removeData(currentTime);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Monitor.e(e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Monitor.e(e);
            }
        }

        /**
         * On Lollipop and later the upload is handed to a job and counted as success at once,
         * before any request is made. Earlier versions post synchronously. An empty array counts
         * as failure, so nothing is removed.
         */
        private boolean dispatch(TelemetrySender sender, JSONArray jsonArray, String beaconList) throws UnsupportedEncodingException {

            final boolean success;
            if (jsonArray.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleJob(sender, jsonArray.toString(), beaconList);
                    success = true;

                } else {
                    success = postPackage(sender, jsonArray, beaconList);
                }

            } else {
                Monitor.add("[ TLMTR ]", "Telemetry has nothing to send");
                success = false;
            }

            return success;
        }

        /**
         * The job receives only persistable values, so the capture URL is split into scheme, host,
         * port and path rather than passed as an HttpUrl.
         */
        private void scheduleJob(TelemetrySender sender, String payload, String debug) {
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("scheme", sender.config.captureUri.getScheme());
            persistableBundle.putString("host", sender.config.captureUri.getHost());
            persistableBundle.putInt("port", sender.buildCaptureUrl().port());
            persistableBundle.putString("path", stripLeadingSeparator(sender.config.captureUri.getPath()));
            persistableBundle.putString("token", sender.config.accessToken);
            persistableBundle.putString("id", sender.config.userId);
            persistableBundle.putString("agent", NetworkUtils.getUserAgent(sender.context));
            persistableBundle.putString("data", payload);
            persistableBundle.putString("debug", debug);
            TelemetryUploadJobService.schedule(sender.context, persistableBundle);
        }

        /**
         * Builds a "type/beacon" list for logging only when Monitor is enabled, otherwise returns
         * "". Entries that fail to read are skipped.
         */
        private static String describeBeacons(JSONArray jsonArray) {

            String result = "";
            if (Monitor.isIsEnabled()) {
                StringBuffer tmp = new StringBuffer("[");
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        tmp.append(jsonObject.getString("type"));

                        if (jsonObject.has("beacon")) {
                            String string = jsonObject.getString("beacon");
                            tmp.append(File.separator).append(string);
                        }

                        if (i < jsonArray.length() - 1) {
                            tmp.append(",");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                tmp.append("]");
                result = tmp.toString();
            }

            return result;
        }

        /**
         * Runs on the main thread after the upload finishes, so the next cycle is scheduled only
         * once the current one is done.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            TelemetrySender sender = senderRef.get();
            if (sender != null) sender.scheduleNext();
        }
    }

    /**
     * Removes one leading separator, e.g. "/v1/capture" becomes "v1/capture", before the path is
     * split into segments.
     */
    private static String stripLeadingSeparator(String path) {
        if (path.startsWith(File.separator)) path = path.substring(1);
        return path;
    }

    private HttpUrl buildCaptureUrl() {
        return new HttpUrl.Builder()
                .scheme(config.captureUri.getScheme())
                .host(config.captureUri.getHost())
                .port(config.captureUri.getPort() > 0 ? config.captureUri.getPort() : HttpUrl.defaultPort(config.captureUri.getScheme()))
                .addPathSegments(stripLeadingSeparator(config.captureUri.getPath()))
                .build();
    }

    private HttpUrl buildListsUrl() {
        return new HttpUrl.Builder()
                .scheme(config.listsUri.getScheme())
                .host(config.listsUri.getHost())
                .port(config.listsUri.getPort() > 0 ? config.listsUri.getPort() : HttpUrl.defaultPort(config.listsUri.getScheme()))
                .addPathSegments(stripLeadingSeparator(config.listsUri.getPath()))
                .build();
    }

    private Request buildListRequest(HttpUrl url) {

        return new Request.Builder()
                .get()
                .header("x-api-key", config.accessToken)
                .header("User-Agent", NetworkUtils.getUserAgent(context))
                .url(url)
                .get()
                .build();
    }

    private Request buildCaptureRequest(HttpUrl url, JSONArray jsonArray) {

        return new Request.Builder()
                .get()
                .header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()))
                .header("x-api-key", config.accessToken)
                .header("X-User-Id", config.userId)
                .header("X-Device-Model", Build.MODEL)
                .header("User-Agent", NetworkUtils.getUserAgent(context))
                .header("X-Fenrelio-SDK", SdkInfo.getArtifactInfo())
                .header("X-Fenrelio-SDK-Version", SdkInfo.getVersionName())
                .post(RequestBody.create(JSON_MEDIA_TYPE, jsonArray.toString()))
                .url(url)
                .build();
    }

    private static class ScheduleRunnable implements Runnable {

        private WeakReference<TelemetrySender> senderRef;

        private ScheduleRunnable(TelemetrySender sender) {
            this.senderRef = new WeakReference<>(sender);
        }

        @Override
        public void run() {

            TelemetrySender sender = senderRef.get();
            if (sender != null) {
                sender.startFetch();
            }
        }
    }

    private void scheduleNext() {

        // Clears any pending run first, so repeated calls never leave more than one cycle queued.
        handler.removeCallbacksAndMessages(null);

        if (running) {
            final ScheduleRunnable runnable = new ScheduleRunnable(this);
            // transmissionInterval is in seconds; e.g. 60 becomes a delay of 60000 ms.
            final long delay = config.transmissionInterval * 1000;
            handler.postDelayed(runnable, delay);
        }
    }

    boolean isRunning() {
        return running;
    }

    /**
     * The first fetch happens only after one full interval, not immediately.
     */
    void start() {
        running = true;
        scheduleNext();
    }

    /**
     * Removes the queued run. An upload task that is already running still finishes, but its
     * scheduleNext does not requeue.
     */
    void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }
}
