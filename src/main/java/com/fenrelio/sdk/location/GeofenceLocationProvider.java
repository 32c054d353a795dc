/*
 * Connects the geofence module to location data: its static initializer installs the single
 * instance, made through the private constructor, as the GeofenceProvider. Each hook delegates
 * elsewhere: byte data to LocationHub, coordinate conversion to LocationDecoder and
 * PayloadBuilder, and listener wrapping to ListenerAdapters.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.geofence.GeofenceProvider;

public class GeofenceLocationProvider extends GeofenceProvider {

    static {
        GeofenceProvider.setInstance(new GeofenceLocationProvider());
    }

    private LocationDecoder converter = new LocationDecoder();

    private GeofenceLocationProvider() {
    }

    @Override
    protected void saveLocationData(Location location, byte[] bytes) {
        LocationHub.saveLocationData(location, bytes);
    }

    @Override
    protected double[] toCoordinates(Location location) {
        return converter.extractCoordinates(location);
    }

    @Override
    protected byte[] getLocationData(Location location) {
        return LocationHub.getLocationData(location);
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
