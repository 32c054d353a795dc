/*
 * Lets callers subscribe to nearby beacon ids and raw grid data by wrapping their listeners in
 * BaseLocationSource objects registered with the LocationHub instance. Each request throws
 * UnauthorizedApiAccessRuntimeException unless TokenGuard.containsBlacklistedFrame() returns true.
 */
package com.fenrelio.sdk.location;

import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;

import java.util.List;

public class Tools {

    public interface NearbyBeaconsListener {
        void onNearbyBeaconsFound(List<String> eids);
    }

    public interface RawGridListener {
        void onRawGridAvailable(double latitude, double longitude, int rows, int columns, int[] grid);
    }

    private Tools() {

    }

    /**
     * Each call registers a new wrapper object, and nothing in this class removes one.
     */
    public static void requestNearbyBeacons(final NearbyBeaconsListener listener) {
        if (!TokenGuard.containsBlacklistedFrame()) {
            throw new UnauthorizedApiAccessRuntimeException();
        }
        LocationHub.getInstance().addNearbyBeaconsListener(new BaseLocationSource() {
            @Override
            public void onNearbyBeaconsFound(List<String> eids) {
                listener.onNearbyBeaconsFound(eids);
            }
        });
    }

    public static void requestRawGrid(final RawGridListener listener) {
        if (!TokenGuard.containsBlacklistedFrame()) {
            throw new UnauthorizedApiAccessRuntimeException();
        }
        // The hub's x and y arguments are passed on as the listener's latitude and longitude.
        LocationHub.getInstance().addRawGridListener(new BaseLocationSource() {
            @Override
            public void onRawGridAvailable(double x, double y, int rows, int columns, int[] data) {
                listener.onRawGridAvailable(x, y, rows, columns, data);
            }
        });
    }

}
