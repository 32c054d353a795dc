package com.fenrelio.sdk.geofence;

import com.fenrelio.sdk.utils.internal.Utils;

import java.util.List;

/**
 * Immutable polygon fence: exterior rings and holes of [lat, lng] pairs on one floor.
 * GeofenceMonitor.addPolygonalGeofence converts its transition bits and relative expiration
 * before handing it to the native engine.
 */
final class PolygonGeofence implements Geofence {
    private final List<double[][]> exteriors;
    private final List<double[][]> holes;
    private final long expiration;
    private final int loiterDelay;
    private final int responsiveness;
    private final String requestId;
    private final int transitionTypes;
    private final int floorIndex;
    private final String info;

    PolygonGeofence(List<double[][]> exteriors, List<double[][]> holes, long expiration, int loiterDelay, int responsiveness, String requestId, int transitionTypes, int floorIndex, String info) {
        this.exteriors = exteriors;
        this.holes = holes;
        this.expiration = expiration;
        this.loiterDelay = loiterDelay;
        this.responsiveness = responsiveness;
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.floorIndex = floorIndex;
        this.info = info;
    }

    @Override
    public boolean isBeaconfence() {
        return false;
    }

    List<double[][]> getExteriors() {
        return exteriors;
    }

    List<double[][]> getHoles() {
        return holes;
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
        return Utils.toString("Geofence", this, "requestId=" + requestId, "info=" + info);
    }
}
