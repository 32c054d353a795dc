package com.fenrelio.sdk.location;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide positioning state: the registered engine and guide options, the last and the user
 * location, and location payloads. The instance is the engine as the rest of the SDK sees it; it
 * hands the engine's data results on to the added sources (missing beacons, NDD files) and to the
 * nearby-beacon and raw-grid listeners.
 */
final class LocationHub implements GuideService {

    private static final LocationHub INSTANCE = new LocationHub();

    private static GuideService guide;
    private static GuideOptions guideOptions;
    private static volatile Location lastLocation;
    private static volatile Location userLocation;

    private final Set<BaseLocationSource> sources = new CopyOnWriteArraySet<>();
    private final Set<BaseLocationSource> nearbyBeaconsListeners = new CopyOnWriteArraySet<>();
    private final Set<BaseLocationSource> rawGridListeners = new CopyOnWriteArraySet<>();

    /**
     * Receives the engine's results and hands them on.
     */
    private final BaseLocationSource relay = new BaseLocationSource() {
        @Override
        public void onMissingBeaconInfo(String[] beaconIds) {
            for (BaseLocationSource source : sources) {
                source.onMissingBeaconInfo(beaconIds);
            }
        }

        @Override
        public void onNddLoaded(File ndd, String buildingRef) {
            for (BaseLocationSource source : sources) {
                source.onNddLoaded(ndd, buildingRef);
            }
        }

        @Override
        public void onNddLoadFailed(String buildingRef, java.io.IOException e) {
            for (BaseLocationSource source : sources) {
                source.onNddLoadFailed(buildingRef, e);
            }
        }

        @Override
        public void onGridData(double latitude, double longitude, int width, int height, int[] data) {
            for (BaseLocationSource listener : rawGridListeners) {
                listener.onGridData(latitude, longitude, width, height, data);
            }
        }
    };

    private LocationHub() {
    }

    /**
     * @return the hub, or null while no engine is registered
     */
    static LocationHub getInstance() {
        return guide != null ? INSTANCE : null;
    }

    // Engine and options

    static void register(GuideService service) {
        if (guide != null) {
            guide.removeListener(INSTANCE.relay);
        }
        guide = service;
        guide.addListener(INSTANCE.relay);
    }

    static void register(GuideOptions options) {
        guideOptions = options;
    }

    static GuideService getGuide() {
        return guide;
    }

    static GuideOptions getGuideOptions() {
        return guideOptions;
    }

    // Locations

    static Location createLocation(String provider) {
        return LocationInternals.create(provider);
    }

    /**
     * A forwarded location becomes both the last and the user location.
     */
    static void updateLocation(Location location) {
        lastLocation = location;
        userLocation = location;
    }

    static Location getLastLocation() {
        return lastLocation;
    }

    static Location getUserLocation() {
        return userLocation;
    }

    static void setUserLocation(Location location) {
        userLocation = location;
    }

    static void clear() {
        lastLocation = null;
        userLocation = null;
    }

    // Payloads

    static byte[] toBytes(Location location) {
        return LocationInternals.getData(location);
    }

    static void putBytes(Location location, byte[] bytes) {
        LocationInternals.setData(location, bytes);
    }

    static byte[] getCachedBytes(Location location) {
        return LocationInternals.getData(location);
    }

    static void setCachedBytes(Location location, byte[] bytes) {
        LocationInternals.setData(location, bytes);
    }

    static byte[] getLocationData(Location location) {
        return LocationInternals.getData(location);
    }

    static void saveLocationData(Location location, byte[] bytes) {
        LocationInternals.setData(location, bytes);
    }

    // Sources

    void addSource(BaseLocationSource source) {
        sources.add(source);
    }

    void removeSource(BaseLocationSource source) {
        sources.remove(source);
    }

    void addNearbyBeaconsListener(BaseLocationSource listener) {
        nearbyBeaconsListeners.add(listener);
    }

    void addRawGridListener(BaseLocationSource listener) {
        rawGridListeners.add(listener);
    }

    /**
     * Asks the engine for the beacons it is missing data for, and for the raw grid while anyone
     * listens to it.
     */
    void refresh() {
        guide.requestMissingBeacons();
        if (!rawGridListeners.isEmpty()) {
            guide.requestGridData(relay);
        }
    }

    // GuideService: the engine's calls

    @Override
    public void initialize() {
        guide.initialize();
    }

    @Override
    public void dispose() {
        guide.dispose();
    }

    @Override
    public boolean isRunning() {
        return guide.isRunning();
    }

    @Override
    public void start() {
        guide.start();
    }

    @Override
    public void stop() {
        guide.stop();
    }

    @Override
    public void addListener(BaseLocationSource listener) {
        guide.addListener(listener);
    }

    @Override
    public void removeListener(BaseLocationSource listener) {
        guide.removeListener(listener);
    }

    @Override
    public void onBeaconScanned(String macAddress, byte[] scanRecord, int rssi, long nanos) {
        guide.onBeaconScanned(macAddress, scanRecord, rssi, nanos);
    }

    @Override
    public void onAccelerometer(float[] values) {
        guide.onAccelerometer(values);
    }

    @Override
    public void onLocation(Location location) {
        guide.onLocation(location);
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
        guide.onScanResults(results);
    }

    @Override
    public void onCompassHeading(int degrees) {
        guide.onCompassHeading(degrees);
    }

    @Override
    public void addGyroHeading(int degrees) {
        guide.addGyroHeading(degrees);
    }

    @Override
    public void addBeaconMappings(File sqlite, BaseLocationSource bridge) {
        guide.addBeaconMappings(sqlite, bridge);
    }

    @Override
    public void addEidMapping(String eid, String uid, long beginsTimestamp) {
        guide.addEidMapping(eid, uid, beginsTimestamp);
    }

    @Override
    public void checkEidMappings(String eid, long timestamp, BaseLocationSource bridge) {
        guide.checkEidMappings(eid, timestamp, bridge);
    }

    @Override
    public void addMissingBeaconInfo(String beaconId, String format, long beginsTimestampMs) {
        guide.addMissingBeaconInfo(beaconId, format, beginsTimestampMs);
    }

    @Override
    public void requestMissingBeacons() {
        guide.requestMissingBeacons();
    }

    /**
     * The listener gets the nearby beacons, and so does every nearby-beacon listener.
     */
    @Override
    public void requestNearbyBeacons(final BaseLocationSource listener) {
        guide.requestNearbyBeacons(new BaseLocationSource() {
            @Override
            public void onNearbyBeacons(List<String> beacons) {
                listener.onNearbyBeacons(beacons);
                for (BaseLocationSource l : nearbyBeaconsListeners) {
                    l.onNearbyBeacons(beacons);
                }
            }
        });
    }

    @Override
    public void requestGridData(BaseLocationSource listener) {
        guide.requestGridData(listener);
    }

    @Override
    public void requestBeaconData(String identifier) {
        guide.requestBeaconData(identifier);
    }

    @Override
    public void requestPositionUpdate() {
        guide.requestPositionUpdate();
    }

    @Override
    public void loadNdd(File nddFile, String fileName) {
        guide.loadNdd(nddFile, fileName);
    }

    @Override
    public void flushTrackingData() {
        guide.flushTrackingData();
    }

    @Override
    public void applyTelemetryConfig(Object telemetryConfig) {
        guide.applyTelemetryConfig(telemetryConfig);
    }

    @Override
    public void setConfigValue(String key, Object value) {
        guide.setConfigValue(key, value);
    }
}
