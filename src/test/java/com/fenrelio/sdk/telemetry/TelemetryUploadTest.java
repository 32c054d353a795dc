package com.fenrelio.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.PersistableBundle;

import com.fenrelio.sdk.common.FenrelioClient;
import com.fenrelio.sdk.common.SdkTestSupport;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationServices;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.map.MapServer;

/**
 * The beacons heard and the positions they give are uploaded to the telemetry server by the
 * upload job the SDK schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MapServer.start();
        SdkTestSupport.onWifi(app);
        SdkTestSupport.bluetoothOn(app);
        SdkTestSupport.start(app, SdkTestSupport.defaultConfig(app)
                .telemetryBackgroundPolicy("process").telemetryTransmissionInterval(1).build());
    }

    @After
    public void tearDown() {
        FenrelioClient.getInstance().stop();
        MapServer.start().stop();
    }

    /** One batch of three of the seed's beacons, at most every 1.2 s. */
    private void hearBeacons(long[] lastBatch) {
        if (System.currentTimeMillis() - lastBatch[0] > 1200) {
            lastBatch[0] = System.currentTimeMillis();
            List<ScanResult> batch = new ArrayList<>();
            batch.add(SdkTestSupport.eddystone("000000000000", "00:11:22:33:44:00", -60));
            batch.add(SdkTestSupport.eddystone("000000000001", "00:11:22:33:44:01", -75));
            batch.add(SdkTestSupport.eddystone("000000000002", "00:11:22:33:44:02", -80));
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onBatchScanResults(batch);
            }
        }
    }

    /** What the jobs scheduled so far would upload. */
    private String scheduledData() {
        StringBuilder data = new StringBuilder();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            data.append(job.getExtras().getString(TelemetryUploadJobService.EXTRAS_DATA));
        }
        return data.toString();
    }

    /** The system runs a job of the scheduler; returns the service once the job has finished. */
    private static TelemetryUploadJobService run(JobInfo job) {
        TelemetryUploadJobService service = Robolectric.setupService(TelemetryUploadJobService.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        assertTrue(SdkTestSupport.await(() -> shadowOf(service).getIsJobFinished()));
        return service;
    }

    @Test
    public void uploadsTheBeaconsAndPositionsThroughTheScheduledJob() {
        List<Location> positions = new ArrayList<>();
        LocationServices.getLocationProvider().requestLocationUpdates(positions::add);
        long[] lastBatch = {0};
        assertTrue(SdkTestSupport.await(() -> {
            hearBeacons(lastBatch);
            return !positions.isEmpty();
        }, 30000));
        // The tracking data is written every 30 s; the sender hands its packages to the scheduler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(SdkTestSupport.await(() -> {
            hearBeacons(lastBatch);
            return scheduledData().contains("userlocation") && scheduledData().contains("known_beacon");
        }, 30000));
        assertTrue(MapServer.start().captured().isEmpty());

        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            assertFalse(shadowOf(run(job)).getIsRescheduleNeeded());
        }
        List<String> types = new ArrayList<>();
        for (JsonObject event : MapServer.start().captured()) {
            types.add(event.get("type").getAsString());
        }
        assertTrue(types.toString(), types.contains("known_beacon"));
        JsonObject location = MapServer.start().captured().get(types.indexOf("userlocation"));
        assertEquals("R001", location.get("buildingRef").getAsString());
    }

    /** Runs the job the system holds for these extras and tells whether it asked to be retried. */
    private boolean runJob(String data) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(TelemetryUploadJobService.EXTRAS_SCHEME, "http");
        extras.putString(TelemetryUploadJobService.EXTRAS_HOST, MapServer.HOST);
        extras.putInt(TelemetryUploadJobService.EXTRAS_PORT, MapServer.PORT);
        extras.putString(TelemetryUploadJobService.EXTRAS_PATH, "telemetry/capture");
        extras.putString(TelemetryUploadJobService.EXTRAS_ACCESS_TOKEN, "key");
        extras.putString(TelemetryUploadJobService.EXTRAS_USER_ID, "user-1");
        extras.putString(TelemetryUploadJobService.EXTRAS_USER_AGENT, "agent");
        extras.putString(TelemetryUploadJobService.EXTRAS_DATA, data);
        TelemetryUploadJobService.schedule(app, extras);
        return shadowOf(run(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .max(Comparator.comparingInt(JobInfo::getId)).get())).getIsRescheduleNeeded();
    }

    @Test
    public void aFailedUploadIsRetriedAndEmptyDataIsNot() {
        MapServer.start().stop();
        assertTrue(runJob("[{\"type\":\"userlocation\"}]"));
        assertFalse(runJob(""));
    }
}
