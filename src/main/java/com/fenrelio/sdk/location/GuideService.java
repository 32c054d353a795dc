package com.fenrelio.sdk.location;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;

/**
 * The positioning engine. Inputs are queued and processed on the engine's own thread; results
 * reach the {@link BaseLocationSource} listeners or the listener passed with a request.
 */
public interface GuideService {

    void initialize();

    void dispose();

    boolean isRunning();

    void start();

    void stop();

    void addListener(BaseLocationSource listener);

    void removeListener(BaseLocationSource listener);

    void onBeaconScanned(String macAddress, byte[] scanRecord, int rssi, long nanos);

    void onAccelerometer(float[] values);

    void onLocation(Location location);

    void onScanResults(List<ScanResult> results);

    void onCompassHeading(int degrees);

    void addGyroHeading(int degrees);

    /**
     * Adds the beacon mappings of a sqlite file; the bridge, if any, gets onBeaconMappingsAdded.
     */
    void addBeaconMappings(File sqlite, BaseLocationSource bridge);

    void addEidMapping(String eid, String uid, long beginsTimestamp);

    /**
     * The bridge gets onEidMappingsChecked.
     */
    void checkEidMappings(String eid, long timestamp, BaseLocationSource bridge);

    void addMissingBeaconInfo(String beaconId, String format, long beginsTimestampMs);

    /**
     * Listeners get onMissingBeaconInfo.
     */
    void requestMissingBeacons();

    void requestNearbyBeacons(BaseLocationSource listener);

    void requestGridData(BaseLocationSource listener);

    void requestBeaconData(String identifier);

    /**
     * Listeners get onPositionUpdate.
     */
    void requestPositionUpdate();

    /**
     * Listeners get onNddLoaded or onNddLoadFailed.
     */
    void loadNdd(File nddFile, String fileName);

    void flushTrackingData();

    void applyTelemetryConfig(Object telemetryConfig);

    void setConfigValue(String key, Object value);
}
