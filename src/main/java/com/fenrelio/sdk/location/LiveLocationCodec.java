/*
 * Connects this package to LiveLocationBridge. The static block registers the single instance when
 * the class initializes. The hooks delegate cached bytes to LocationHub, coordinate reading to
 * LocationDecoder, payload building to PayloadBuilder and listener wrapping to ListenerAdapters.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.live.LiveLocationBridge;

public class LiveLocationCodec extends LiveLocationBridge {

    static {
        // Runs on class initialization, so loading this class is what installs the bridge
        // instance.
        setInstance(new LiveLocationCodec());
    }

    private LocationDecoder codec;

    private LiveLocationCodec() {
        this.codec = new LocationDecoder();
    }

    @Override
    protected byte[] getCachedBytes(Location location) {
        return LocationHub.getCachedBytes(location);
    }

    @Override
    protected double[] getCoordinates(Location location) {
        // Reads the coordinates from an ExtendedLocation payload when it has one, otherwise from
        // the plain latitude and longitude; a null location gives 0, 0.
        return codec.extractCoordinates(location);
    }

    @Override
    protected void setCachedBytes(Location location, byte[] thePayload) {
        LocationHub.setCachedBytes(location, thePayload);
    }

    @Override
    protected byte[] encodeCoordinates(double latitude, double longitude) {
        // Builds a random byte array with the coordinates stored at a random slot that the array's
        // last 8 bytes point to.
        return PayloadBuilder.buildPayload(latitude, longitude);
    }

    @Override
    protected LocationListener wrapListener(LocationListener listener) {
        return ListenerAdapters.adapt(listener);
    }
}
