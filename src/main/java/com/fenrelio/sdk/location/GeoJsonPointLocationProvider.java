/*
 * Replays a list of GeoJSON point features as locations, one waypoint per tick. The first
 * registered listener starts a Handler chain. Each run of its runnable calls publishUpdate, which
 * moves to the next waypoint, builds a location from the Point with its buildingRef and layerIndex
 * properties, and sends it to every listener. After the last waypoint, one tick reports completion
 * without sending anything. The chain then ends, or with looping it starts over at the first
 * waypoint. Removing the last listener cancels the chain. toGeoJson and toFeatureCollection build
 * features in the form this class reads back.
 */
package com.fenrelio.sdk.location;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeoJsonPointLocationProvider implements LocationProvider {

    /**
     * Holds the provider weakly so pending callbacks do not keep it reachable.
     */
    private static class WaypointRunnable implements Runnable {

        private final WeakReference<GeoJsonPointLocationProvider> providerRef;

        private WaypointRunnable(GeoJsonPointLocationProvider provider) {
            this.providerRef = new WeakReference<>(provider);
        }

        @Override
        public void run() {
            final GeoJsonPointLocationProvider provider = providerRef.get();
            if (provider != null) {
                boolean isCompleted = provider.publishUpdate();
                // Same as isLooping or not completed. Example with three waypoints and 1000 ms:
                // the ticks at 0, 1000 and 2000 ms send waypoints 0 to 2, and the tick at 3000 ms
                // completes and sends nothing. With looping, the tick at 4000 ms sends waypoint 0
                // again; without looping, the chain ends at 3000 ms.
                if (provider.isLooping || !provider.isLooping && !isCompleted) {
                    provider.reschedule(this);
                }

            }
        }
    }

    private final Handler handler = new Handler();

    private final int intervalInMs;

    private final boolean isLooping;

    private Feature current = null;

    /**
     * Position of current in waypoints; meaningful only while current is non-null.
     */
    private int currentIndex = -1;

    /**
     * A plain HashSet, iterated directly in publishUpdate.
     */
    private Set<LocationListener> listeners = new HashSet<>();

    private Location location = null;

    private final List<Feature> waypoints;

    public GeoJsonPointLocationProvider(FeatureCollection featureCollection, int intervalInMs, boolean isLooping) {
        // Builds the waypoints by parsing the collection's JSON, the same path the String
        // constructor takes.
        waypoints = FeatureCollection.fromJson(featureCollection.toJson()).features();
        this.intervalInMs = intervalInMs;
        this.isLooping = isLooping;
    }

    public GeoJsonPointLocationProvider(String json, int intervalInMs, boolean isLooping) {
        waypoints = FeatureCollection.fromJson(json).features();
        this.intervalInMs = intervalInMs;
        this.isLooping = isLooping;
    }

    private void doAddListener(LocationListener listener) {
        if (listeners.isEmpty()) {
            start();
        }
        listeners.add(listener);
    }

    private boolean publishUpdate() {
        boolean isCompleted = false;
        // A null current means either the first tick or the tick after completion, so a looping
        // replay restarts at index 0 here. At least one waypoint is needed, since get(0) throws on
        // an empty list.
        if (current == null) {
            // First point
            current = waypoints.get(0);
            currentIndex = 0;
        } else {
            // Next point index
            int next = currentIndex + 1;
            if (next >= waypoints.size()) {
                // Last point done
                current = null;
                isCompleted = true;
            } else {
                // Next point
                current = waypoints.get(next);
                currentIndex = next;
            }
        }
        // A non-Point geometry still uses up a tick, but it sends nothing and leaves the last
        // location unchanged.
        if (current != null && current.geometry() instanceof Point) {
            Point point = (Point) current.geometry();
            double latitude = point.latitude();
            double longitude = point.longitude();
            String buildingRef = current.getStringProperty("buildingRef");
            // Each Point feature must carry a numeric layerIndex property; intValue drops any
            // fraction.
            int floorIndex = current.getNumberProperty("layerIndex").intValue();
            this.location = LocationFactory.create(getName(), latitude, longitude, buildingRef, floorIndex);
            Iterator<LocationListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onLocationChanged(this.location);
            }
        }
        return isCompleted;
    }

    private void reschedule(Runnable runnable) {
        // The first tick runs at once through post in start; each later tick waits intervalInMs.
        handler.postDelayed(runnable, intervalInMs);
    }

    private void start() {
        // Cancels any chain from an earlier start so only one runs. current is not reset, so after
        // a stop the replay resumes after the last waypoint sent, unless the run had completed.
        handler.removeCallbacksAndMessages(null);
        handler.post(new WaypointRunnable(this));
    }

    private void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public static FeatureCollection toFeatureCollection(String json) {
        return FeatureCollection.fromJson(json);
    }

    /**
     * Writes layerIndex and buildingRef under the names that publishUpdate reads; Point.fromLngLat
     * takes longitude first.
     */
    static Feature toGeoJson(Location location) {
        JsonObject properties = new JsonObject();
        properties.add("layerIndex", new JsonPrimitive(location.getFloorIndex()));
        properties.add("buildingRef", new JsonPrimitive(location.getBuildingRef()));
        return Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()), properties);
    }

    @Override
    public Location getLastLocation() {
        return this.location;
    }

    @Override
    public String getName() {
        return "geojson-point";
    }

    @Override
    public Location getUserLocation() {
        return this.location;
    }

    @Override
    public boolean hasUserLocation() {
        return this.location != null;
    }

    @Override
    public boolean requiresBluetooth() {
        return false;
    }

    @Override
    public boolean requiresGps() {
        return false;
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stop();
        }
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        doAddListener(listener);
    }

    /**
     * Keeps the input order, so the features replay in the same order as the locations.
     */
    public static FeatureCollection toFeatureCollection(List<Location> locations) {
        Feature[] features = new Feature[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            features[i] = toGeoJson(locations.get(i));
        }
        return FeatureCollection.fromFeatures(features);
    }

    @Override
    public void requestLocationUpdates(LocationListener listener) {
        doAddListener(listener);
    }
}
