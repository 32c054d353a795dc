/*
 * Registers one instance as the maps package's LocationBridge when the class loads. Each bridge
 * hook is fulfilled by a location-package helper: LocationInternals for raw payload bytes, a
 * LocationDecoder for coordinates, PayloadBuilder for encoding and ListenerAdapters for wrapping
 * listeners.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.maps.LocationBridge;

/**
 * Helper class that bridges the Map package to the Location package
 * without knowledge about actual positioning providers.
 */
public class MapLocationBridge extends LocationBridge {

    static {
        // Runs once at class load, so the bridge is registered only after something loads this
        // class.
        setInstance(new MapLocationBridge());
    }

    /**
     * Per-instance decoder; because the constructor is private, the statically registered object
     * is the only instance this class creates.
     */
    private LocationDecoder converter = new LocationDecoder();

    /**
     * Mimics a Singleton.
     */
    private MapLocationBridge() {
        super();
    }

    @Override
    protected void setLocationData(Location location, byte[] data) {
        LocationInternals.setData(location, data);
    }

    @Override
    protected byte[] getLocationData(Location location) {
        return LocationInternals.getData(location);
    }

    @Override
    protected double[] getCoordinates(Location location) {
        return converter.extractCoordinates(location);
    }

    @Override
    protected double[] decodeCoordinates(byte[] data) {
        return converter.decodeCoordinates(data);
    }

    @Override
    protected byte[] encodeCoordinates(double latitude, double longitude) {
        return PayloadBuilder.buildPayload(latitude, longitude);
    }

    @Override
    protected LocationListener wrapListener(LocationListener listener) {
        return ListenerAdapters.adapt(listener);
    }
}
