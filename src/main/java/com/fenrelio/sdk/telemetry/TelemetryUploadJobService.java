/*
 * Background job that sends a telemetry JSON payload to a capture endpoint. schedule() packs the
 * connection details and payload into the JobInfo extras. onStartJob then starts an asynchronous
 * OkHttp POST and returns at once. Each path finishes the job with jobFinished, and HTTP and
 * network failures ask the system to reschedule. A single static client with 10-second timeouts is
 * shared by all uploads.
 */
package com.fenrelio.sdk.telemetry;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.fenrelio.sdk.common.SdkInfo;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.TrafficStatsInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TelemetryUploadJobService extends JobService {

    /**
     * Keys of the job's PersistableBundle extras; upload() and the request builders read them.
     */
    public static final String EXTRAS_ACCESS_TOKEN = "token";
    public static final String EXTRAS_DATA = "data";
    public static final String EXTRAS_DEBUG = "debug";
    public static final String EXTRAS_HOST = "host";
    public static final String EXTRAS_PATH = "path";
    public static final String EXTRAS_PORT = "port";
    public static final String EXTRAS_SCHEME = "scheme";
    public static final String EXTRAS_USER_AGENT = "agent";
    public static final String EXTRAS_USER_ID = "id";

    private static final String TAG = "[ TLMTR ]";
    private static final OkHttpClient DEFAULT_OK_HTTP_CLIENT;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int ONE_MIN = 1000 * 60;
    /**
     * The job id starts at 100 and increases after each schedule call, so queued jobs get distinct
     * ids. It is static, so a new process starts again at 100.
     */
    private static int id = 100;

    static {
        // Connect, write and read each time out after 10 seconds.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(103));
        DEFAULT_OK_HTTP_CLIENT = builder.build();
    }

    /**
     * Extras must hold scheme, host, port and path. The path may contain several '/'-separated segments.
     */
    private static HttpUrl createCaptureHttpUrl(JobParameters params) {
        return new HttpUrl.Builder()
                .scheme(params.getExtras().getString(TelemetryUploadJobService.EXTRAS_SCHEME))
                .host(params.getExtras().getString(TelemetryUploadJobService.EXTRAS_HOST))
                .port(params.getExtras().getInt(TelemetryUploadJobService.EXTRAS_PORT))
                .addPathSegments(params.getExtras().getString(TelemetryUploadJobService.EXTRAS_PATH))
                .build();
    }

    private static Request createCaptureRequest(final JobParameters params, final HttpUrl url, final String telemetryData) {
        // The later post() replaces the earlier get(), so the request is sent as POST with a JSON
        // body. X-User-Timestamp is taken when the job runs, not when it was scheduled.
        return new Request.Builder()
                .get()
                .header("X-User-Timestamp", String.valueOf(System.currentTimeMillis()))
                .header("x-api-key", params.getExtras().getString(EXTRAS_ACCESS_TOKEN))
                .header("X-User-Id", params.getExtras().getString(EXTRAS_USER_ID))
                .header("X-Device-Model", Build.MODEL)
                .header("User-Agent", params.getExtras().getString(EXTRAS_USER_AGENT))
                .header("X-Fenrelio-SDK", SdkInfo.getArtifactInfo())
                .header("X-Fenrelio-SDK-Version", SdkInfo.getVersionName())
                .post(RequestBody.create(JSON, telemetryData))
                .url(url)
                .build();
    }

    public static void schedule(final Context context, final PersistableBundle data) {
        // Below API 21 nothing is queued, and the data is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ComponentName serviceName = new ComponentName(context, TelemetryUploadJobService.class);
            final JobInfo.Builder builder = new JobInfo.Builder(id, serviceName)
                    .setExtras(data)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setMinimumLatency(ONE_MIN)
                    .setOverrideDeadline(ONE_MIN * 10);
            schedule(context, builder);
            // The id increases even when scheduling fails.
            id++;
        }
    }

    private static void schedule(final Context context, final JobInfo.Builder builder) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        final JobInfo job = builder.build();

        // The scheduler's result is only logged; a rejected job is not retried here.
        if (jobScheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
            Monitor.add(TAG, "scheduled: " + job);
        } else {
            Monitor.e("NOT scheduled: " + job);
        }
    }

    private void upload(final JobParameters params) {
        final String data = params.getExtras().getString(EXTRAS_DATA);
        final String debug = params.getExtras().getString(EXTRAS_DEBUG);

        // An empty payload finishes the job at once without a request or a reschedule.
        if (data.length() > 0) {
            final HttpUrl url = createCaptureHttpUrl(params);
            final Request request = createCaptureRequest(params, url, data);
            DEFAULT_OK_HTTP_CLIENT
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // A success status finishes without a reschedule. Any other status
                            // asks the system to retry. Both branches close the response to
                            // release the connection.
                            if (response.isSuccessful()) {
                                Monitor.add(TAG, "Telemetry package sent: " + url.toString() + ", " + debug);
                                response.close();
                                jobFinished(params, false);
                            } else {
                                Monitor.e("failed to send Telemetry package: " + response);
                                response.close();
                                jobFinished(params, true);
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure also asks for a retry.
                            Monitor.e("failed to send Telemetry package: " + e.getMessage());
                            jobFinished(params, true);
                        }
                    });
        } else {
            Monitor.add(TAG, "Telemetry has no data to send");
            jobFinished(params, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        upload(params);
        // Returning true tells the system the work is still running, so the job stays active until
        // a callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule an interrupted job; the call already in
        // flight is not cancelled.
        return true;
    }
}
