package com.fenrelio.sdk.location;

/**
 * Creates SDK locations and reads and writes their payload. Locations of other implementations
 * carry no payload.
 */
final class LocationInternals {

    private LocationInternals() {
    }

    static Location create(String provider) {
        return new ExtendedLocation(provider);
    }

    /**
     * @return the payload, or an empty array when none is set
     */
    static byte[] getData(Location location) {
        return location instanceof ExtendedLocation ? ((ExtendedLocation) location).getData() : new byte[0];
    }

    static void setData(Location location, byte[] data) {
        if (location instanceof ExtendedLocation) {
            ((ExtendedLocation) location).setPayload(data);
        }
    }
}
