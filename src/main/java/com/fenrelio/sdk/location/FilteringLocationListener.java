package com.fenrelio.sdk.location;

import android.os.Bundle;

/**
 * Forwards a location only when it beats the last one forwarded. All other callbacks pass straight
 * through.
 */
class FilteringLocationListener implements LocationListener {

    private final LocationListener delegate;
    private Location filteredLocation = null;

    FilteringLocationListener(LocationListener delegate) {
        this.delegate = delegate;
    }

    private static boolean isAccurate(Location location)
    {
        // Below 20 counts as accurate; exactly 20 does not.
        return location.getAccuracy() < 20;
    }

    @Override
    public void onBogusLocation() {
        delegate.onBogusLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean isBetter = isBetterLocation(filteredLocation, location);
        if (isBetter) {
            filteredLocation = location;
            delegate.onLocationChanged(filteredLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        delegate.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        delegate.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        delegate.onStatusChanged(provider, status, extras);
    }

    /**
     * Accepts a location if it is the first valid one, comes from the same provider, or is more
     * than 15 s newer. Otherwise it must add a floor, be at least as accurate with the same floor
     * info, or be over five times more accurate than an inaccurate previous location.
     */
    private static boolean isBetterLocation(Location previousLocation, Location currentLocation) {
        if (currentLocation == null || !currentLocation.isValid() || Double.isNaN(currentLocation.getAccuracy())) {
            return false;  // nothing better than nothing
        }

        if (previousLocation == null) {
            return true; // any location is better than no location
        }

        if (!currentLocation.hasAccuracy()) {
            return false; // current location is not good anyway
        }

        if (previousLocation.getProvider().equals(currentLocation.getProvider())) {
            return true;  // if both from same provider, then return true always.
        }

        // Check if the old location is older than 15 seconds
        boolean isSignificantlyNewer = previousLocation.getTime() + (15 * 1000) < currentLocation.getTime();
        if(isSignificantlyNewer) {
            // If it's been more than 15 seconds since the current location, use the new Location.
            return true;
        }

        final boolean aNoFloor = !previousLocation.hasFloorIndex();
        final boolean bHasFloor = currentLocation.hasFloorIndex();

        final boolean bHasFloor_B = previousLocation.hasFloorIndex() == currentLocation.hasFloorIndex();
        final boolean bAccLower = previousLocation.getAccuracy() >= currentLocation.getAccuracy();

        final boolean cNoAcc = !isAccurate(previousLocation);
        // For example, a previous accuracy of 60 against a current 10 passes, because 60 > 50.
        final boolean cLowerThan = previousLocation.getAccuracy() > (5 * currentLocation.getAccuracy());

        // Prefer a location that adds a floor, one at least as accurate with the same floor info,
        // or one five times more accurate than an inaccurate previous location
        if (aNoFloor) {
            if (bHasFloor) {
                if (isAccurate(currentLocation) || currentLocation.getAccuracy() < previousLocation.getAccuracy()) {
                    return true;
                }
            }
        }

        if (bHasFloor_B) {
            if (bAccLower) {
                return true;
            }
        }

        if (cNoAcc) {
            if (cLowerThan) {
                return true;
            }
        }

        return false;
    }

    /**
     * Platform fixes keep their provider name, so the same-provider rule compares platform
     * providers. Each one is given floor index 0.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        Location loc = LocationFactory.create(location.getProvider());
        loc.setAccuracy(location.getAccuracy());
        loc.setBearing(location.getBearing());
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        loc.setAltitude(location.getAltitude());
        loc.setTime(location.getTime());
        loc.setFloorIndex(0);

        onLocationChanged(loc);
    }
}
