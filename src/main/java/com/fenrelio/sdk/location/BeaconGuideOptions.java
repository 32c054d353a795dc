package com.fenrelio.sdk.location;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Guide options of the beacon positioning engine. The sensor options choose what the beacon
 * registry feeds to the engine; apply() hands the other options to the engine's configuration.
 */
final class BeaconGuideOptions implements GuideOptions {

    private final BeaconRegistry registry;
    private final Map<String, Object> configuration = new LinkedHashMap<>();
    private String eddystoneNamespace;
    private UUID iBeaconUUID;
    private int rssi = 0;
    private boolean rawDebug = false;

    BeaconGuideOptions(Context context, BeaconRegistry registry) {
        this.registry = registry;
    }

    @Override
    public GuideOptions configuration(String key, Object value) {
        configuration.put(key, value);
        return this;
    }

    @Override
    public void apply() {
        final GuideService guide = LocationHub.getGuide();
        for (Map.Entry<String, Object> entry : configuration.entrySet()) {
            guide.setConfigValue(entry.getKey(), entry.getValue());
        }
        if (eddystoneNamespace != null) {
            guide.setConfigValue("eddystone_namespace", eddystoneNamespace);
        }
        if (iBeaconUUID != null) {
            guide.setConfigValue("ibeacon_uuid", iBeaconUUID.toString());
        }
        guide.setConfigValue("rssi_offset", rssi);
        guide.setConfigValue("raw_debug", rawDebug);
    }

    @Override
    public GuideOptions eddystoneNamespace(String namespace) {
        this.eddystoneNamespace = namespace;
        return this;
    }

    @Override
    public GuideOptions iBeaconUUID(UUID uuid) {
        this.iBeaconUUID = uuid;
        return this;
    }

    @Override
    public GuideOptions rssi(int rssi) {
        this.rssi = Math.max(RSSI_MIN, Math.min(RSSI_MAX, rssi));
        return this;
    }

    @Override
    public GuideOptions rawDebug(boolean enabled) {
        this.rawDebug = enabled;
        return this;
    }

    @Override
    public boolean isRawDebugEnabled() {
        return rawDebug;
    }

    @Override
    public GuideOptions accelerometer(boolean enabled) {
        registry.accelerometer = enabled;
        return this;
    }

    @Override
    public boolean isAccelerometerEnabled() {
        return registry.accelerometer;
    }

    @Override
    public GuideOptions compass(boolean enabled) {
        registry.compass = enabled;
        return this;
    }

    @Override
    public boolean isCompassEnabled() {
        return registry.compass;
    }

    @Override
    public GuideOptions gyroscope(boolean enabled) {
        registry.gyroscope = enabled;
        return this;
    }

    @Override
    public boolean isGyroscopeEnabled() {
        return registry.gyroscope;
    }

    @Override
    public String getEddystoneNamespace() {
        return eddystoneNamespace;
    }

    @Override
    public UUID getIBeaconUUID() {
        return iBeaconUUID;
    }

    @Override
    public int getRssi() {
        return rssi;
    }
}
