package com.fenrelio.sdk.location;

import java.util.UUID;

/**
 * Setters return the options for chaining. apply() saves them.
 */
public interface GuideOptions {

    /**
     * RSSI_MIN and RSSI_MAX are the range limits for the value given to rssi().
     */
    static final int RSSI_MIN = -20;

    static final int RSSI_MAX = 20;

    /**
     * @return this configurator for chaining multiple options
     */
    GuideOptions configuration(String key, Object value);

    /**
     * Apply and save the configuration.
     */
    void apply();

    GuideOptions eddystoneNamespace(String namespace);

    GuideOptions iBeaconUUID(UUID uuid);

    GuideOptions rssi(int rssi);

    /**
     * Enable or disable raw debug logging.
     */
    GuideOptions rawDebug(boolean enabled);

    boolean isRawDebugEnabled();

    GuideOptions accelerometer(boolean enabled);

    boolean isAccelerometerEnabled();

    GuideOptions compass(boolean enabled);

    boolean isCompassEnabled();

    GuideOptions gyroscope(boolean enabled);

    boolean isGyroscopeEnabled();

    /**
     * For scan tuning, generally not needed.
     *
     * @return Eddystone namespace or null
     */
    String getEddystoneNamespace();

    /**
     * For scan tuning, generally not needed.
     *
     * @return iBeacon UUID or null
     */
    UUID getIBeaconUUID();

    int getRssi();
}
