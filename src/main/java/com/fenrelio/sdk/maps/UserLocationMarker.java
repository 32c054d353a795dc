/*
 * Keeps the user-location view in step with location updates, the displayed building and floor,
 * and the camera. setLocation and setBuilding both run updateMarker, which hides the view, places
 * it directly, or animates it over 2 seconds from its current data to the new position. The
 * accuracy shown for Fenrelio locations is capped and can be overridden by a pending value until
 * the next update. Camera moves reposition the view.
 */
package com.fenrelio.sdk.maps;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.location.LocationManager;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.fenrelio.sdk.location.Location;

class UserLocationMarker implements MapboxMap.OnCameraMoveListener {
    private final UserLocationView view;
    private BaseMarkerView.AnimationData markerState;
    private Location location = null;
    private boolean locationEnabled = true;
    private int floorIndex = 0;
    /**
     * Building and floor currently shown on the map. They are set by setBuilding and compared
     * against each location.
     */
    private String buildingRef = "no-building";
    private float maxAccuracy = 15;
    /**
     * A value of -1 means no pending accuracy override.
     */
    private float pendingAccuracy = -1;
    private boolean timedOut;
    private ValueAnimator positionAnimator;

    private static class PositionEvaluator implements TypeEvaluator<BaseMarkerView.AnimationData> {

        /**
         * One instance is reused, so every evaluate call returns the same object holding new
         * coordinates.
         */
        private BaseMarkerView.AnimationData animationData = new BaseMarkerView.AnimationData();

        @Override
        public BaseMarkerView.AnimationData evaluate(float fraction, BaseMarkerView.AnimationData startValue, BaseMarkerView.AnimationData endValue) {
            final double[] oldCoordinates = LocationBridge.getInstance().decodeCoordinates(startValue.getData());
            final double[] newCoordinates = LocationBridge.getInstance().decodeCoordinates(endValue.getData());

            // Each coordinate is interpolated linearly: a fraction of 0.5 between (10, 20) and
            // (12, 24) gives (11, 22).
            animationData.setData(LocationBridge.getInstance().encodeCoordinates(oldCoordinates[0] + (newCoordinates[0] - oldCoordinates[0]) * (double) fraction, oldCoordinates[1] + (newCoordinates[1] - oldCoordinates[1]) * (double) fraction));
            return animationData;
        }

    }

    private boolean isLocationVisible() {
        // The marker is hidden only when the location comes from neither the GPS nor the network
        // provider, carries the shown building's ref, and is on a floor other than the shown one.
        return location != null && (
                location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0 ||
                        location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER) == 0 ||
                        !location.getBuildingRef().equals(buildingRef) ||
                        location.getFloorIndex() == floorIndex
        );
    }

    private void updateMarker() {
        if (!locationEnabled) {
            view.setVisibility(View.GONE);
        } else if (isLocationVisible()) {
            pendingAccuracy = -1;
            // A marker that already has position data and is on screen animates; otherwise it
            // jumps straight to the new position with its accuracy and timeout state reset.
            if (view.getAnimationData() != null && view.getVisibility() == View.VISIBLE) {
                animateMarker();
            } else {
                setTimedOut(false);
                view.setZ(markerState);
                view.setAccuracy(getDisplayAccuracy(location));
                view.setVisibility(View.VISIBLE);
            }

        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    void setPendingAccuracy(float accuracy) {
        // Applies only once a valid location exists and the marker has been placed. The next
        // updateMarker clears the override.
        if (location != null && location.isValid() && view.getAnimationData() != null) {
            pendingAccuracy = accuracy;
            animateMarker();
        }
    }

    UserLocationMarker(UserLocationView view) {
        this.view = view;
    }

    void setLocation(Location location) {
        if (location != null) {
            this.location = location;

            // Locations with no encoded data get it from their latitude and longitude, so
            // markerState always carries coordinates.
            if (LocationBridge.getInstance().getLocationData(location).length == 0) {
                LocationBridge.getInstance().setLocationData(location, LocationBridge.getInstance().encodeCoordinates(location.getLatitude(), location.getLongitude()));
            }

            markerState = new BaseMarkerView.AnimationData();
            markerState.setData(LocationBridge.getInstance().getLocationData(location));

            updateMarker();
        }
    }

    void startTracking() {
        view.startHeading();
    }

    void stopTracking() {
        view.stopHeading();
    }

    @Override
    public void onCameraMove() {
        view.updatePosition();
    }

    private void animateMarker() {
        if (positionAnimator != null) {
            positionAnimator.cancel();
        }
        // Any running animation is cancelled first, so the new one starts from the view's current
        // data. The animator drives the view's "z" property, that is its setZ setter, with
        // interpolated data.
        final ValueAnimator markerAnimator = ObjectAnimator
                .ofObject(view, "z", new PositionEvaluator(), view.getAnimationData(), markerState);
        markerAnimator.setDuration(2000L);
        markerAnimator.start();
        positionAnimator = markerAnimator;

        // Zoom follows the new accuracy at once rather than over the animation.
        view.updateZoom(getDisplayAccuracy(location));
    }

    /**
     * Fenrelio accuracy is capped at maxAccuracy (default 15): 22 shows as 15, 8 as 8; a pending
     * accuracy overrides both.
     */
    private float getDisplayAccuracy(Location location) {
        if (location.getProvider().equals("Fenrelio")) {
            if (pendingAccuracy == -1) {
                float accuracy = location.getAccuracy();
                return accuracy > maxAccuracy ? maxAccuracy : accuracy;
            } else {
                return pendingAccuracy;
            }
        } else {
            return location.getAccuracy();
        }
    }

    void setTimedOut(boolean timedOut) {
        // Forwards only actual changes to the view.
        if (this.timedOut != timedOut && view != null) {
            view.setTimeout(timedOut);
            this.timedOut = timedOut;
        }
    }

    boolean isTimedOut() {
        return timedOut;
    }

    void setMaxAccuracy(float accuracy) {
        maxAccuracy = accuracy;
    }

    void setBuilding(String newBuildingRef, int newFloorIndex) {
        buildingRef = newBuildingRef;
        floorIndex = newFloorIndex;
        // While timed out, the new building and floor are stored but the marker is not updated.
        if (!timedOut) {
            updateMarker();
        }
    }

    void setLocationEnabled(boolean enabled) {
        // Takes effect at the next updateMarker call.
        locationEnabled = enabled;
    }
}
