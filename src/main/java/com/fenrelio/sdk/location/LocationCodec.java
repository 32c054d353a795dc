/*
 * Connects the CoordinateEncoder hooks to this package's location helpers; loading the class
 * installs the only instance, since the constructor is private.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.directions.CoordinateEncoder;

public class LocationCodec extends CoordinateEncoder {
    private LocationDecoder converter;

    private LocationCodec() {
        converter = new LocationDecoder();
    }

    static {
        // Runs when the class is first loaded, so CoordinateEncoder has no instance from here
        // until then.
        CoordinateEncoder.setInstance(new LocationCodec());
    }

    @Override
    protected void putEncoded(Location location, byte[] bytes) {
        LocationHub.putBytes(location, bytes);
    }

    @Override
    protected double[] getCoordinates(Location location) {
        return converter.extractCoordinates(location);
    }

    @Override
    protected byte[] encodeLocation(Location location) {
        return LocationHub.toBytes(location);
    }

    @Override
    protected byte[] encodeCoordinates(double latitude, double longitude) {
        return PayloadBuilder.buildPayload(latitude, longitude);
    }
}
