package com.fenrelio.sdk.geofence;

import com.fenrelio.sdk.utils.internal.Utils;

/**
 * Made only by Geofence.Builder, and carries no level index. All fields are final.
 */
final class BeaconGeofence implements Geofence {

    private final String beaconIdentifier;
    private final int rssi1m;
    private final float radius;
    private final long durationMillis;
    private final long loiteringDelayMs;
    private final String requestId;
    private final int transitionTypes;
    private final String info;

    /**
     * Instantiate a geofence to report under certain conditions.
     *  @param identifier String identifier for the beacon.
     * @param rssi1m RSSI value at 1m distance from the beacon.
     * @param radius Radius for triggering geofence.
     * @param durationMillis Expiration duration in milliseconds.
     * @param loiteringDelayMs Loitering delay in milliseconds.
     * @param requestId Request identifier.
     * @param transitionTypes Mask of triggering ENTER, EXIT, etc.
     * @param info Additional information for developer.
     */
    BeaconGeofence(String identifier,
                   int rssi1m,
                   float radius,
                   long durationMillis,
                   long loiteringDelayMs,
                   String requestId,
                   int transitionTypes,
                   String info) {
        this.beaconIdentifier = identifier;
        this.rssi1m = rssi1m;
        this.radius = radius;
        this.durationMillis = durationMillis;
        this.loiteringDelayMs = loiteringDelayMs;
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.info = info;
    }

    String getBeaconIdentifier() { return beaconIdentifier; }

    /**
     * Integer division happens before the cast, dropping the fraction: 2500 ms gives 2.0 and 999
     * ms gives 0.0.
     */
    double getDurationSeconds() { return (double) (durationMillis/1000l); }

    /**
     * Casts first, then integer division truncates toward zero: 1500 ms gives 1.
     */
    int getLoiteringDelaySeconds() { return (int)(loiteringDelayMs)/1000; }

    /**
     * Truncates the float radius, so 2.9 gives 2.
     */
    int getRadius() { return (int) radius; }

    int getRssi1m() { return rssi1m; }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public int getTransitionTypes() { return transitionTypes; }

    @Override
    public String toString() {
        return Utils.toString("Beaconfence", this, "requestId=" + requestId, "info=" + info);
    }

    @Override
    public boolean isBeaconfence() {
        return true;
    }
}
