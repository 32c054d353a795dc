package com.fenrelio.sdk.location;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Callbacks of the positioning engine ({@link GuideService}) and of the location sources built on
 * it. Every callback does nothing by default; each engine result is handed on to the source
 * callback that carries it, so a subclass overrides only what it uses.
 */
public abstract class BaseLocationSource {

    // Engine results

    public void onPositionUpdate(Location location) {
        publishLocation(location);
    }

    public void onBeaconResolved(String[] beaconIds, int rssi) {
        onBeaconFence(beaconIds, rssi);
    }

    public void onMissingBeaconInfo(String[] beaconIds) {
        onSourcesChanged(beaconIds);
    }

    public void onNddLoaded(File ndd, String buildingRef) {
        onNddReady(ndd, buildingRef);
    }

    public void onNddLoadFailed(String buildingRef, IOException e) {
        onNddFailed(buildingRef, e);
    }

    public void onNearbyBeacons(List<String> beacons) {
        onNearbyBeaconsFound(beacons);
    }

    public void onGridData(double latitude, double longitude, int width, int height, int[] data) {
        onRawGridAvailable(latitude, longitude, height, width, data);
    }

    public void onBeaconMappingsAdded(boolean success) {
        onEidInstalled(success);
    }

    public void onEidMappingsChecked(boolean valid) {
        onEidChecked(valid);
    }

    public void onBeaconData(String data) {
    }

    // Source callbacks

    public void publishLocation(Location location) {
    }

    public void onBeaconFence(String[] beaconIds, int rssi) {
    }

    public void onSourcesChanged(String[] sources) {
    }

    public void onNddRequested(String buildingRef) {
    }

    public void onNddReady(File ndd, String buildingRef) {
    }

    public void onNddFailed(String buildingRef, Throwable t) {
    }

    public void onNearbyBeaconsFound(List<String> beacons) {
    }

    public void onRawGridAvailable(double latitude, double longitude, int rows, int columns, int[] grid) {
    }

    public void onEidInstalled(boolean success) {
    }

    public void onEidChecked(boolean available) {
    }
}
