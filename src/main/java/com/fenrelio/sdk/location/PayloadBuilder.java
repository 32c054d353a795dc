package com.fenrelio.sdk.location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

class PayloadBuilder {

    private static final Random random = new Random();

    /**
     * The layout is 2216 random bytes, and the last 8 bytes hold the slot index as a double.
     * Latitude sits at slot*8 and longitude at slot*8+8. Slot 274 puts longitude at 2200..2207,
     * just before the index.
     */
    static byte[] buildPayload(double lat, double lon) {
        byte[] payload = new byte[2216];
        random.nextBytes(payload);

        // The byte size of the data is always 8 bytes, so multiplying its value with 8 will get the position in the array.
        int positionValue = random.nextInt(275);
        // For example, slot 10 puts latitude at bytes 80..87 and longitude at 88..95.
        byte[] positionArray = doubleToBytes(positionValue);

        byte[] latArray = doubleToBytes(lat);
        byte[] lonArray = doubleToBytes(lon);

        payload = copyInto(payload, 2208, positionArray); // The last 8 bytes is the random data describing the position
        payload = copyInto(payload, positionValue * 8, latArray); // Copy in the lat at the calculated position
        payload = copyInto(payload, (positionValue + 1) * 8, lonArray); // Copy in the lon after the lat

        return payload;
    }

    private static byte[] copyInto(byte[] source, int sourceIndex, byte[] toInsert) {
        byte[] tempArray = source;

        for (int i = 0; i < toInsert.length; i++) {
            tempArray[i + sourceIndex] = toInsert[i];
        }

        return tempArray;
    }

    private static byte[] doubleToBytes(double n) {
        // The decoder also uses native byte order, so both sides must agree.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        byteBuffer.putDouble(n);
        return byteBuffer.array();
    }

}
