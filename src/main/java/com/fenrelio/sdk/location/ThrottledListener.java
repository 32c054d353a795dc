/*
 * Pairs a LocationListener with its LocationRequest and time-gates what reaches it. checkThrottle
 * tells a caller whether a fix may pass: 0 to deliver, -1 if it is too soon after the last
 * delivered fix, and -2 or -3 when the priority rejects its provider or accuracy.
 * onLocationChanged always forwards and records the delivery time. Bogus-location notices are
 * rate-limited by the same fastest interval, and the other callbacks pass straight through.
 */
package com.fenrelio.sdk.location;

import android.os.Bundle;

import com.fenrelio.sdk.utils.internal.Utils;

class ThrottledListener implements LocationListener {
    private final LocationListener listener;
    private final LocationRequest request;
    /**
     * 0 means no bogus notice since the last fix, so the next one passes at once.
     */
    private long lastBogusTime = 0;
    private long lastFixTime = 0;

    ThrottledListener(LocationRequest request, LocationListener listener) {
        this.listener = listener;
        this.request = request;
    }

    int checkThrottle(Location location) {
        long elapsed = System.currentTimeMillis() - lastFixTime;
        // Allows 300 ms of slack. With a fastest interval of 1000, elapsed 750 passes (1000 > 1050
        // is false) and elapsed 650 returns -1 (1000 > 950).
        if (request.getFastestInterval() > elapsed + 300) {
            // .. closer than the requested minimum interval
            return -1;
        }

        int priority = request.getPriority();
        // Priority 200 accepts only "Fenrelio" fixes. Priorities 102 and 100 also accept other
        // providers, but only when their accuracy is strictly below the GPS threshold.
        if (priority == 200 &&
                !location.getProvider().equals("Fenrelio")) {
            // .. getting regular locations and the request is for Fenrelio Only
            return -2;
        } else if ((priority == 102 ||
                priority == 100) &&
                !location.getProvider().equals("Fenrelio") &&
                !(location.getAccuracy() < request.getGpsThreshold())) {
            // .. getting regular locations and accuracy is too bad
            return -3;
        }

        return 0;
    }

    public LocationRequest getRequest() {
        return request;
    }

    @Override
    public void onAccuracyRadiusChanged(float accuracy) {
        this.listener.onAccuracyRadiusChanged(accuracy);
    }

    @Override
    public void onBogusLocation() {
        // At most one bogus notice per fastest interval, using the same 300 ms slack.
        if (checkInterval(null, lastBogusTime) == 0) {
            listener.onBogusLocation();
            lastBogusTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFixTime = System.currentTimeMillis();
        // A real fix resets the bogus timer, so the next bogus notice is delivered immediately.
        lastBogusTime = 0;
        listener.onLocationChanged(location);
    }

    @Override
    public void onLocationTimeout() {
        this.listener.onLocationTimeout();
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.listener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.listener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.listener.onStatusChanged(provider, status, extras);
    }

    @Override
    public String toString() {
        return Utils.toString(this,
                "request=" + request,
                "listener=" + listener);
    }

    /**
     * Same interval test as checkThrottle, applied to the given timestamp instead of lastFixTime.
     */
    private int checkInterval(Location location, long lastFixTime) {
        final long elapsed = System.currentTimeMillis() - lastFixTime;
        if (request.getFastestInterval() > elapsed + 300) {
            // .. closer than the requested minimum interval
            return -1;
        }
        return 0;
    }

    public LocationListener getDelegate() {
        return listener;
    }

    public boolean wraps(LocationListener other) {
        // Compares with the wrapped listener's equals, letting callers find the wrapper for a raw
        // listener.
        return this.listener.equals(other);
    }
}
