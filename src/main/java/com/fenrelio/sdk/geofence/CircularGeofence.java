/*
 * Immutable circular geofence: a center latitude and longitude with a radius, plus expiration,
 * loiter delay, responsiveness, request id, transition bits, floor index and info text, all fixed
 * at construction. GeofenceMonitor reads the package-private getters to register the circle with
 * the native geofencing context, translating the transition bits and the relative expiration on
 * the way.
 */
package com.fenrelio.sdk.geofence;

import com.fenrelio.sdk.utils.internal.Utils;

import java.util.UUID;

final class CircularGeofence implements Geofence {
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Relative duration in the same unit as System.currentTimeMillis; GeofenceMonitor passes 0
     * through as 0, any negative value as -1, and adds a positive value to the current time.
     */
    private final long expiration;
    private final int loiterDelay;
    private final int responsiveness;
    private final String requestId;
    /**
     * Bitmask tested with & against transition codes; GeofenceMonitor maps each set bit to a
     * native constant when registering the fence.
     */
    private final int transitionTypes;
    private final int floorIndex;
    private final String info;

    CircularGeofence(double latitude, double longitude, float radius, long expiration, int loiterDelay, int responsiveness, String requestId, int transitionTypes, int floorIndex, String info) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.loiterDelay = loiterDelay;
        this.responsiveness = responsiveness;
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.floorIndex = floorIndex;
        this.info = info;

        if (requestId == null) {
            UUID.randomUUID().toString();
        }
    }

    @Override
    public boolean isBeaconfence() {
        return false;
    }

    long getExpiration() {
        return expiration;
    }

    int getFloorIndex() {
        return floorIndex;
    }

    int getLoiterDelay() {
        return loiterDelay;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getRadius() {
        return radius;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        // Only requestId and info appear in the string; coordinates, radius and timing fields are
        // left out.
        return Utils.toString("Geofence", this, "requestId=" + requestId, "info=" + info);
    }
}
