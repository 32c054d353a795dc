package com.fenrelio.sdk.location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class LocationDecoder {

    /**
     * Extracts coordinates from the cached location or the payload of an ExtendedLocation.
     *
     * @param location A cached location
     * @return An array with latitude and longitude. Index 0 is latitude and 1 is longitude
     */
    double[] extractCoordinates(Location location) {
        double[] coordinates = new double[2];

        if (location != null) {
            byte[] payload = location instanceof ExtendedLocation ? ((ExtendedLocation) location).getPayload() : null;

            if (payload != null) {
                // The index is stored as a double, and multiplying by 8 gives the byte offset. A
                // stored 10.0 means latitude at 80..87 and longitude at 88..95.
                double indexDouble = bytesToDouble(Arrays.copyOfRange(payload, payload.length - 8, payload.length));
                int index = (int) (indexDouble * 8);
                byte[] latBytes = Arrays.copyOfRange(payload, index, index + 8);
                byte[] lonBytes = Arrays.copyOfRange(payload, index + 8, index + 16);

                double lat = bytesToDouble(latBytes);
                double lon = bytesToDouble(lonBytes);

                coordinates[0] = lat;
                coordinates[1] = lon;
            } else {
                // Without a payload, or for any other Location, the plain latitude and longitude
                // are used.
                coordinates[0] = location.getLatitude();
                coordinates[1] = location.getLongitude();
            }

        }

        return coordinates;
    }

    double[] decodeCoordinates(byte[] encoded) {
        double[] coordinates = new double[2];

        // Null input yields {0, 0}. Otherwise the input must follow the PayloadBuilder layout,
        // with the index in the last 8 bytes.
        if (encoded != null) {
            double indexDouble = bytesToDouble(Arrays.copyOfRange(encoded, encoded.length - 8, encoded.length));
            int index = (int) (indexDouble * 8);
            byte[] latBytes = Arrays.copyOfRange(encoded, index, index + 8);
            byte[] lonBytes = Arrays.copyOfRange(encoded, index + 8, index + 16);

            double lat = bytesToDouble(latBytes);
            double lon = bytesToDouble(lonBytes);

            coordinates[0] = lat;
            coordinates[1] = lon;
        }

        return coordinates;
    }

    private static double bytesToDouble(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getDouble();
    }

}
