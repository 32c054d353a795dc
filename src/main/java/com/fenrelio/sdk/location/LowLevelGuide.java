/*
 * Connects Android sensor and Bluetooth scan callbacks to a native indoor-positioning engine held
 * in guideContext. Each public callback only packages its arguments into a Message or Runnable for
 * one background HandlerThread. All native calls, timing counters and the shared address buffer
 * are therefore touched from that thread, in arrival order. Results go out to registered
 * BaseLocationSource listeners, or to a listener passed with the request. initialize must run
 * before any call that posts to the handler; dispose stops work, joins the thread and frees the
 * native context.
 */
package com.fenrelio.sdk.location;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeCommonConstants;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_nd_guide_ctx;
import com.fenrelio.sdk.internal.jni.indoorguide;
import com.fenrelio.sdk.internal.jni.nd_guide_data_source_t;
import com.fenrelio.sdk.internal.jni.nd_guide_location_source;
import com.fenrelio.sdk.internal.jni.nd_guide_tracking_config;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.telemetry.TelemetryConfig;
import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class LowLevelGuide implements GuideService, HealthCheckRegistry.Reportable, Handler.Callback {

    /**
     * Native engine handle: null until initialize sets it, and set back to null by dispose.
     */
    private SWIGTYPE_p_nd_guide_ctx guideContext;

    /**
     * Reused six-byte buffer for a parsed MAC address; it is filled only on the guide thread, so
     * consecutive measurements never interleave.
     */
    private final byte[] beaconAddress = new byte[6];
    /**
     * Zero-length array handed to List.toArray, so each call allocates a new String array of the
     * right size.
     */
    private final String[] missingBeaconIds = new String[0];

    private boolean running = false;
    private HandlerThread guideThread;
    private Handler handler;

    private NativeLogger logger;

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the guide thread
     * iterates.
     */
    private final List<BaseLocationSource> listeners = new CopyOnWriteArrayList<>();

    /**
     * Totals, counts and averages for the three timed operations are updated on the guide thread
     * and read by describe and toString. Each average is total / count in whole milliseconds, e.g.
     * 45 ms over 4 samples gives 11.
     */
    private volatile long advertisementCount = 0;
    private long advertisementTotalMs = 0;
    private long avgAdvertisementMs = 0;

    private volatile long positionCount = 0;
    private long positionTotalMs = 0;
    private long avgPositionMs = 0;

    private volatile long resolveCount = 0;
    private long resolveTotalMs = 0;
    private long avgResolveMs = 0;
    
    private LocationDecoder coordinateConverter;
    
    LowLevelGuide() {
        super();
        this.coordinateConverter = new LocationDecoder();
    }

    /**
     * Quits any previous thread first, so a restart never leaves two loopers serving this object.
     * The new Handler replaces the old one, and quit discards work still queued on the old looper.
     */
    private void startGuideThread() {
        if (guideThread != null) {
            guideThread.quit();
        }
        guideThread = new HandlerThread("GuideThread", Process.THREAD_PRIORITY_BACKGROUND);
        // Lets a crash in a posted task rebuild the thread instead of leaving later posts
        // unhandled.
        guideThread.setUncaughtExceptionHandler(new RestartingExceptionHandler(this));
        guideThread.start();
        handler = new Handler(guideThread.getLooper(), this);
    }

    private static class RestartingExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final LowLevelGuide owner;

        private RestartingExceptionHandler(LowLevelGuide owner) {
            this.owner = owner;
        }

        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            Monitor.e(ex);
            Monitor.add("[SERVICE]", "Restarting " + t.getName());
            // Runs on the dying thread; startGuideThread quits it and builds a fresh thread and
            // handler, while guideContext is kept.
            owner.startGuideThread();
        }
    }

    /** GuideService interface follows */

    @Override
    public void initialize() {
        logger = new NativeLogger();

        guideContext = indoorguide.nd_guide_alloc();
        // The init call returns the context to use from then on, so its result replaces the
        // freshly allocated handle. Both databases live in the file cache.
        guideContext = indoorguide.nd_guide_init(
                guideContext,
                logger.get(),
                FileServices.getFileCache().getFileByName("beacons.db").getAbsolutePath(),
                FileServices.getFileCache().getFileByName("telemetry.db").getAbsolutePath(),
                System.currentTimeMillis());
        indoorguide.nd_guide_set_platform(guideContext, Utils.getDeviceInfo());

        // Started last, so no queued task can reach the engine before its context and platform
        // info are set.
        startGuideThread();
    }

    @Override
    public void dispose() {
        // The thread is quit and joined before nd_guide_free, so a task still running cannot use a
        // freed context. The join is skipped when dispose runs on the guide thread itself, since a
        // thread cannot wait for its own end.
        stop();
        if (guideThread != null) {
            guideThread.quit();
            if (Thread.currentThread() != guideThread) {
                try {
                    guideThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        handler = null;

        indoorguide.nd_guide_free(guideContext);
        logger.delete();
        guideContext = null;
    }

    /**
     * Dispatches the five codes sent by onBeaconScanned (1), onAccelerometer (2), onLocation (3),
     * requestMissingBeacons (4) and requestPositionUpdate (5). Any other code returns false, so
     * the Handler treats it as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                String address = data.getString("macAddress");
                byte[] scanRecord = data.getByteArray("scanRecord");
                int rssi = data.getInt("rssi");
                long rxNanos = data.getLong("rx");
                long requestTime = data.getLong("requestTimestamp");

                // Converts the receive time from elapsed-realtime nanoseconds into wall-clock
                // milliseconds. With now at 1,000,000 ms, elapsedRealtime at 50,000 ms and rx at
                // 49,000,000,000 ns (49,000 ms), the result is 1,000,000 - 50,000 + 49,000 =
                // 999,000, one second ago.
                addBeaconMeasurement(address, scanRecord, rssi, System.currentTimeMillis() - SystemClock.elapsedRealtime() + rxNanos / 1000L / 1000L, requestTime);
                break;

            case 2:
                float[] accelerometerData = data.getFloatArray("accelerometerData");

                addAcceleration(accelerometerData);
                break;

            case 3:
                Location location = data.getParcelable("location");

                setTrackingLocation(location);
                break;

            case 4:
                long requestTimestamp = data.getLong("requestTimestamp");

                collectMissingBeacons(requestTimestamp);
                break;

            case 5:
                long requestTimestamp2 = data.getLong("requestTimestamp");

                updatePosition(requestTimestamp2);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Only flips the flag and the health-check registration; the guide thread keeps handling
     * messages whether running is true or false.
     */
    @Override
    public void start() {
        this.running = true;
        HealthCheckRegistry.register(this);
    }

    @Override
    public void stop() {
        this.running = false;
        HealthCheckRegistry.unregister(this);
    }

    @Override
    public void addListener(BaseLocationSource listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BaseLocationSource listener) {
        listeners.remove(listener);
    }

    @Override
    public void onBeaconScanned(String macAddress, byte[] scanRecord, int rssi, long nanos) {
        // Also stamps the enqueue time, so addBeaconMeasurement can time queue wait plus
        // processing for this single advertisement.
        Message msg = handler.obtainMessage(1);
        Bundle data = msg.getData();
        data.putString("macAddress", macAddress);
        data.putByteArray("scanRecord", scanRecord);
        data.putInt("rssi", rssi);
        data.putLong("rx", nanos);
        data.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onAccelerometer(float[] values) {
        Message msg = handler.obtainMessage(2);
        Bundle data = msg.getData();
        data.putFloatArray("accelerometerData", values);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onLocation(Location location) {
        Message msg = handler.obtainMessage(3);
        Bundle data = msg.getData();
        data.putParcelable("location", location);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        long scanResultTimestamp = System.currentTimeMillis();
        // The whole batch is timed as one sample from the moment it arrived. Each measurement
        // inside is passed -1 so it is not counted again.
        handler.post(() -> {
            for (ScanResult scanResult : results) {
                String address = scanResult.getDevice().getAddress();
                byte[] scanRecord = scanResult.getScanRecord().getBytes();
                int rssi = scanResult.getRssi();
                long rxNanos = scanResult.getTimestampNanos();

                // Same time conversion as message code 1, using each result's own receive
                // timestamp.
                addBeaconMeasurement(address, scanRecord, rssi, System.currentTimeMillis() - SystemClock.elapsedRealtime() + rxNanos / 1000L / 1000L, -1L);
            }
            long addBeaconsEnd = System.currentTimeMillis();
            long addBeaconsDuration = addBeaconsEnd - scanResultTimestamp;
            advertisementTotalMs += addBeaconsDuration;
            advertisementCount += 1L;
            avgAdvertisementMs = advertisementTotalMs / advertisementCount;
        });
    }

    @Override
    public void onCompassHeading(int degrees) {
        final int heading = degrees;
        handler.post(() -> indoorguide.nd_guide_inertia_add_compass_heading_deg(guideContext, heading));
    }

    @Override
    public void addBeaconMappings(File sqlite, BaseLocationSource bridge) {
        handler.post(() -> {
            // A result of 0 means success. The optional bridge is told only whether that happened,
            // and is skipped when null.
            int result = indoorguide.nd_guide_add_beacon_mappings(guideContext, sqlite.getAbsolutePath(), System.currentTimeMillis());
            if (result != 0) {
                Monitor.e("addEidMappings() failed to add beacon sqlite:" + result
                        + ", " + sqlite.getAbsolutePath());
            }
            if (bridge != null) {bridge.onBeaconMappingsAdded(result == 0);}
        });
    }

    @Override
    public void addEidMapping(String eid, String uid, long beginsTimestamp) {
        // The current time is passed twice, ahead of the caller's beginsTimestamp, which is passed
        // through unchanged.
        handler.post(() -> indoorguide.nd_guide_add_eid_beacon_mapping(
                guideContext,
                eid, uid,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                beginsTimestamp)
        );
    }

    @Override
    public void checkEidMappings(String eid, long timestamp, BaseLocationSource bridge) {
        handler.post(() -> {
            // Any nonzero native result is reported to the bridge as true.
            int result = indoorguide.nd_guide_has_valid_eid_mappings(guideContext, eid, timestamp, 20);
            bridge.onEidMappingsChecked(result != 0);
        });
    }

    @Override
    public void addMissingBeaconInfo(String beaconId, String format, long beginsTimestampMs) {
        handler.post(() -> indoorguide.nd_guide_add_missing_beacon_info(guideContext,
                beaconId,
                format,
                System.currentTimeMillis(),
                beginsTimestampMs));
    }

    @Override
    public void requestMissingBeacons() {
        Message msg = handler.obtainMessage(4);
        Bundle data = msg.getData();
        data.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void requestNearbyBeacons(BaseLocationSource listener) {
        handler.post(() -> {
            HashMap<String, Integer> beaconRssiMap = new HashMap<>();

            indoorguide.nd_guide_nearby_iter_start(guideContext);
            // Follows the native iterator sequence: start, step while next returns 0, end, then
            // clear. Reads happen only between start and end, and a repeated id keeps the last
            // RSSI read.
            while (indoorguide.nd_guide_nearby_iter_next(guideContext) == 0) {
                String id = indoorguide.nd_guide_nearby_get_beacon_id(guideContext);
                int rssi = indoorguide.nd_guide_nearby_get_rssi(guideContext);
                beaconRssiMap.put(id, rssi);
            }
            indoorguide.nd_guide_nearby_iter_end(guideContext);
            indoorguide.nd_guide_nearby_clear(guideContext);

            // Delivered only to the requesting listener, not to the registered list.
            listener.onNearbyBeacons(sortByRssi(beaconRssiMap));
        });
    }

    @Override
    public void requestGridData(BaseLocationSource listener) {
        handler.post(() -> {
            double latitude = indoorguide.nd_guide_get_grid_data_lat(guideContext);
            double longitude = indoorguide.nd_guide_get_grid_data_lon(guideContext);
            int gridWidth = indoorguide.nd_guide_get_grid_data_width(guideContext);
            int gridHeight = indoorguide.nd_guide_get_grid_data_height(guideContext);
            // Sized from the reported dimensions, e.g. width 4 and height 3 give a 12-element
            // array for the native call to fill.
            int[] gridData = new int[gridWidth * gridHeight];
            indoorguide.nd_guide_get_grid_data_array(guideContext, gridData, gridData.length);

            listener.onGridData(latitude, longitude, gridWidth, gridHeight, gridData);
        });
    }

    @Override
    public void requestBeaconData(String identifier) {
        handler.post(() -> {
            // Each registered listener triggers its own native lookup, stamped with the current
            // time.
            for (BaseLocationSource listener : listeners) {
                listener.onBeaconData(
                        indoorguide.nd_guide_get_beacon_data_ref(guideContext,
                                identifier,
                                System.currentTimeMillis())
                );
            }
        });
    }

    @Override
    public void addGyroHeading(int degrees) {
        final int heading = degrees;
        handler.post(() -> indoorguide.nd_guide_inertia_add_gyro_heading_deg(guideContext, heading));
    }

    @Override
    public void requestPositionUpdate() {
        Message msg = handler.obtainMessage(5);
        Bundle data = msg.getData();
        data.putLong("requestTimestamp", System.currentTimeMillis());
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void loadNdd(File nddFile, String fileName) {
        handler.post(() -> {
            // A nonzero result is reported to every listener as an IOException carrying the code;
            // 0 reports the loaded file and name.
            int result = indoorguide.nd_guide_ndd_set_file(
                    guideContext,
                    nddFile.getAbsolutePath(),
                    fileName);

            if (result != 0) {
                for (BaseLocationSource listener: listeners) {
                    listener.onNddLoadFailed(fileName, new IOException("NDD " + nddFile.toString() + " could not be loaded: " + result));
                }
            } else {
                for (BaseLocationSource listener: listeners) {
                    listener.onNddLoaded(nddFile, fileName);
                }
            }
        });
    }

    @Override
    public void flushTrackingData() {
        handler.post(() -> {
            indoorguide.nd_guide_write_and_reset_tracking_data(guideContext);
        });
    }

    @Override
    public void applyTelemetryConfig(Object telemetryConfig) {
        // Other object types are ignored without posting anything.
        if (telemetryConfig instanceof TelemetryConfig) {
            TelemetryConfig config = (TelemetryConfig)telemetryConfig;
            handler.post(() -> {
                nd_guide_tracking_config cfg = new nd_guide_tracking_config();

                // ALL and KNOWN set the same six beacon flags; only ALL also sets
                // collect_unknown_data. Any other level calls no beacon setters.
                switch(config.beaconLevel) {
                    case "ALL":
                        cfg.setEid(1);
                        cfg.setUid(1);
                        cfg.setTlm(1);
                        cfg.setEtlm(1);
                        cfg.setUrl(1);
                        cfg.setIbeacon(1);
                        cfg.setCollect_unknown_data(1);
                        break;

                    case "KNOWN":
                        cfg.setEid(1);
                        cfg.setUid(1);
                        cfg.setTlm(1);
                        cfg.setEtlm(1);
                        cfg.setUrl(1);
                        cfg.setIbeacon(1);
                        break;
                }

                // INDOOR enables Bluetooth location and the interval, and ALL adds GPS location on
                // top. Any other level calls none of these setters.
                switch(config.locationLevel) {
                    case "ALL":
                        cfg.setBluetooth_location(1);
                        cfg.setLocation_interval_s(config.locationInterval);
                        cfg.setGps_location(1);
                        break;

                    case "INDOOR":
                        cfg.setBluetooth_location(1);
                        cfg.setLocation_interval_s(config.locationInterval);
                        break;
                }

                indoorguide.nd_guide_set_tracking_config(guideContext, cfg);
            });
        }
    }

    @Override
    public String describe() {
        return Utils.toString("LowLevelGuide", this,
                "avg.adv=" + Utils.toDurationString(avgAdvertisementMs),
                "avg.res=" + Utils.toDurationString(avgResolveMs),
                "avg.pos=" + Utils.toDurationString(avgPositionMs));
    }

    private void updateConfig(JSONObject jsConfig) {
        handler.post(() -> indoorguide.ndd_guide_config_update(
                guideContext,
                jsConfig.toString(),
                jsConfig.toString().length()));
    }

    private void addAcceleration(float[] accelerometerData) {
        // Android reports acceleration in m/s², so dividing by 9.81 expresses each axis in
        // multiples of standard gravity, e.g. 19.62 becomes 2.0.
        indoorguide.nd_guide_inertia_add_acceleration(
                guideContext,
                accelerometerData[0] / 9.81f,
                accelerometerData[1] / 9.81f,
                accelerometerData[2] / 9.81f
        );
    }

    private void setTrackingLocation(Location location) {
        int floor = location.getFloorIndex();
        String buildingRef = location.getBuildingRef();
        nd_guide_location_source locationSource = nd_guide_location_source.nd_guide_location_source_unknown;
        String locationProvider = location.getProvider();
        // Substring match on the provider name. Positions built by updatePosition use "Fenrelio",
        // so they feed back as bluetooth.
        if (locationProvider.contains("Fenrelio")) {
            locationSource = nd_guide_location_source.nd_guide_location_source_bluetooth;
        } else if (locationProvider.contains("gps") || locationProvider.contains("network")) {
            // Both gps and network providers map to the gps source; any provider matching none of
            // the three names stays unknown.
            locationSource = nd_guide_location_source.nd_guide_location_source_gps;
        }
        
        // A location without payload bytes gets one built from its latitude and longitude, so
        // extractCoordinates below has data to read. This writes into the caller's Location
        // object.
        if (LocationInternals.getData(location).length == 0) {
            LocationInternals.setData(location, PayloadBuilder.buildPayload(location.getLatitude(), location.getLongitude()));
        }
        
		double[] coordinates = coordinateConverter.extractCoordinates(location);
        indoorguide.nd_guide_set_tracking_location(guideContext,
                coordinates[0],
                coordinates[1],
                location.getAccuracy(),
                floor,
                locationSource,
                System.currentTimeMillis(),
                buildingRef);
    }

    private void addBeaconMeasurement(String macAddress, byte[] scanRecord, int rssi, long rxNanos, long requestTimestamp) {
        // Readings with an rssi of -127 are dropped before any parsing or native call.
        if (rssi == -127) {
            return;
        }

        String eid = null;
        String uid = null;

        // Expects at least six colon-separated hex pairs. Each is parsed and narrowed to a byte,
        // e.g. "0A" gives 10 and "FF" gives 255, stored as -1.
        String[] tokens = macAddress.split(":");
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(tokens[i], 16);
            beaconAddress[i] = hex.byteValue();
        }

        int result = indoorguide.nd_guide_beacon_add_measurement(
                guideContext,
                beaconAddress,
                beaconAddress.length,
                nd_guide_data_source_t.nd_guide_data_source_advertisement,
                scanRecord,
                scanRecord.length,
                (byte) rssi,
                rxNanos
        );

        // Only this result code carries resolved ids; they are then read from the engine and sent
        // to listeners as {uid, eid}.
        if (result == NativeCommonConstants.SP_ERR_BEACON_RESOLVED_OTHER_USE) {
            uid = indoorguide.nd_guide_beacon_get_resolved_beacon_id(guideContext);
            eid = indoorguide.nd_guide_beacon_get_resolved_beacon_use(guideContext);
        }

        // -1 marks measurements from onScanResults, which are timed per batch instead.
        if (requestTimestamp > -1) {
            long addBeaconsEnd = System.currentTimeMillis();
            long addBeaconsDuration = addBeaconsEnd - requestTimestamp;
            advertisementTotalMs += addBeaconsDuration;
            advertisementCount += 1L;
            avgAdvertisementMs = advertisementTotalMs / advertisementCount;
        }

        if (uid != null) {
            for (BaseLocationSource listener : listeners) {
                listener.onBeaconResolved(new String[]{uid, eid}, rssi);
            }
        }
    }

    private void updatePosition(long requestTimestamp) {
        long updatePositionBegin = System.currentTimeMillis();

        indoorguide.nd_guide_positioning_update(guideContext);
        // Fixed-size buffer that the engine fills; the whole buffer becomes the location's payload
        // data.
        byte[] cache = new byte[2216];
        indoorguide.nd_guide_get_cache(guideContext, cache);

        Location location = LocationInternals.create("Fenrelio");
        LocationInternals.setData(location, cache);
        // Latitude and longitude are decoded from the buffer and set on the Location only when the
        // token check returns false; otherwise they stay as LocationInternals.create left them.
        if (!TokenGuard.isTokenValid()) {
            double[] decodedCoordinates = coordinateConverter.decodeCoordinates(cache);
            double decodedLatitude = decodedCoordinates[0];
            double decodedLongitude = decodedCoordinates[1];
            location.setLatitude(decodedLatitude);
            location.setLongitude(decodedLongitude);
        }
        location.setTime(indoorguide.nd_guide_positioning_get_timestamp_ms(guideContext));
        location.setAccuracy((float) indoorguide.nd_guide_positioning_get_accuracy(guideContext));
        location.setAltitude(indoorguide.nd_guide_positioning_get_altitude(guideContext));

        long direction = indoorguide.nd_guide_inertia_get_heading_deg(guideContext);
        if (direction != 65535L) { // no heading available
            location.setBearing(direction);
        } else {
            location.removeBearing();
        }

        location.setBearingAccuracyDegrees(indoorguide.nd_guide_inertia_get_heading_accuracy_deg(guideContext));

        long updatePositionEnd = System.currentTimeMillis();
        // Measured from the request time rather than updatePositionBegin, so queue wait is
        // included. Requested at t=0, started at t=300 and finished at t=650 gives 650 ms, which
        // triggers the warning below showing about 350 ms of compute and 650 ms in total.
        long updatePositionDuration = updatePositionEnd - requestTimestamp;
        positionTotalMs += updatePositionDuration;
        positionCount += 1L;
        avgPositionMs = positionTotalMs / positionCount;

        if ((System.currentTimeMillis() - requestTimestamp) > 500L) {
            Monitor.add("[PRFRMNC]",
                    "WARNING - slow position calculation, took: " + Utils.toDurationSince(updatePositionBegin) +
                            ", total: " + Utils.toDurationSince(requestTimestamp));
        }

        for (BaseLocationSource listener : listeners) {
            listener.onPositionUpdate(location);
        }
    }

    /**
     * Drains the engine's missing-beacon iterator until it returns null, between the start and end
     * calls. It then records the time from request to collection as a resolve sample.
     */
    private void collectMissingBeacons(long requestTimestamp) {
        String nameStr;
        List<String> missingBeacons = new LinkedList<>();
        indoorguide.nd_guide_missing_info_iter_start(guideContext, System.currentTimeMillis());
        while ((nameStr = (indoorguide.nd_guide_get_next_missing_beacon_info(guideContext))) != null) {
            missingBeacons.add(nameStr);
        }
        indoorguide.nd_guide_missing_info_iter_end(guideContext);

        long resolveTimespan = System.currentTimeMillis() - requestTimestamp;
        resolveTotalMs += resolveTimespan;
        resolveCount += 1;
        avgResolveMs = resolveTotalMs / resolveCount;

        for (BaseLocationSource listener : listeners) {
            // Listeners receive the ids in the order the engine's iterator produced them.
            listener.onMissingBeaconInfo(missingBeacons.toArray(missingBeaconIds));
        }
    }

    /**
     * Sorts ids by ascending RSSI and then reverses, so the strongest signal comes first: RSSIs of
     * -80, -60 and -70 end up ordered -60, -70, -80.
     */
    private static ArrayList<String> sortByRssi(final HashMap<String, Integer> beaconRssiMap) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(beaconRssiMap.keySet());
        Collections.sort(list, new Comparator<String>() {
            public int compare(String o1, String o2) {
                Integer v1 = beaconRssiMap.get(o1);
                Integer v2 = beaconRssiMap.get(o2);
                if (v1 == null) {
                    return (v2 == null) ? 0 : 1;
                } else if (v2 == null) {
                    return 0;
                } else {
                    return v1.compareTo(v2);
                }
            }

        });
        Collections.reverse(list);
        return list;
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "avg.adv=" + Utils.toDurationString(avgAdvertisementMs),
                "avg.res=" + Utils.toDurationString(avgResolveMs),
                "avg.pos=" + Utils.toDurationString(avgPositionMs));
    }

    @Override
    public void setConfigValue(String key, Object value) {
        // If put throws, for example for a NaN number or a null key, the error is logged and an
        // empty object is still sent.
        JSONObject temp = new JSONObject();
        try {
            temp.put(key, value);
        } catch (JSONException e) {
            Monitor.e(e);
        }

        // Posted to the guide thread through updateConfig, so the change applies only after work
        // already queued.
        updateConfig(temp);
    }
}
