/*
 * Turns location updates into building and floor change notifications for BlueDotListeners.
 * Updates are requested when the first listener is added and removed when the set empties. GPS and
 * network fixes reset the state to no building and floor 0 and notify every time. Other fixes
 * notify only when the building or floor differs from the stored one.
 */
package com.fenrelio.sdk.location;

import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

class BlueDotFloorTracker {
    @Nullable
    private Set<BlueDotListener> blueDotListeners = null;

    private LocationListener locationListener;

    @Nullable
    private String buildingRef = null;

    private int currentFloor = 0;

    void addListener(@NonNull BlueDotListener blueDotListener) {
        if (blueDotListeners == null) {
            blueDotListeners = new HashSet<>();
        }

        // Checked before adding, so adding a listener to a non-empty set does not restart updates.
        final boolean startRequired = blueDotListeners.size() == 0;

        blueDotListeners.add(blueDotListener);

        if (startRequired) {
            startUpdates();
        }
    }

    void removeListener(@NonNull BlueDotListener blueDotListener) {
        if (blueDotListeners != null) {
            blueDotListeners.remove(blueDotListener);

            if (blueDotListeners.isEmpty()) {
                stopUpdates();
            }
        }
    }

    void stopUpdates() {
        if (locationListener != null) {
            LocationServices.getLocationProvider().removeLocationUpdates(locationListener);
        }

        locationListener = null;
    }

    void startUpdates() {
        // Removes any earlier registration first, so at most one listener from this tracker stays
        // registered with the provider.
        if (locationListener != null) {
            LocationServices.getLocationProvider().removeLocationUpdates(locationListener);
        }

        locationListener = locationData -> onLocationChanged(locationData);
        LocationServices.getLocationProvider().requestLocationUpdates(locationListener);
    }

    private void onLocationChanged(@NonNull final Location location) {
        if (blueDotListeners == null) {
            return;
        }

        //Reset building and floor for gps and network locations
        if(location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0 || location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER) == 0)
        {
            buildingRef = null;
            currentFloor = 0;

            for (BlueDotListener listener : blueDotListeners) {
                listener.onFloorChanged(currentFloor, buildingRef);
            }

            return;
        }

        final String locationBuildingRef = location.getBuildingRef();
        final int locationFloor = location.getFloorIndex();

        if (blueDotListeners == null || blueDotListeners.isEmpty()) {
            return;
        }

        boolean buildingChanged = false;
        boolean floorChanged = false;

        if (buildingRef == null && locationBuildingRef.equals("no-building")) {
            //nothing to do
        } else if (buildingRef == null && !locationBuildingRef.equals("no-building")) {
            buildingRef = locationBuildingRef;
            buildingChanged = true;
        } else {
            // Reached only with a stored building, so a later "no-building" fix replaces it with
            // that literal string rather than null.
            if (locationBuildingRef.compareTo(buildingRef) != 0) {
                buildingRef = locationBuildingRef;
                buildingChanged = true;
            }
        }

        // Example: stored ("B1", 2) and a fix ("B1", 3) gives one notification with floor 3 and
        // "B1".
        if (locationFloor != currentFloor) {
            currentFloor = locationFloor;
            floorChanged = true;
        }

        if(buildingChanged || floorChanged)
        {
            for (BlueDotListener listener : blueDotListeners) {
                listener.onFloorChanged(currentFloor, buildingRef);
            }
        }
    }
}
