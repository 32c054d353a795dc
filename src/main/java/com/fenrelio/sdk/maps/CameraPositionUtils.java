package com.fenrelio.sdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;

final class CameraPositionUtils {

    /**
     * Returns the given camera position unchanged.
     */
    static CameraPosition identity(CameraPosition position) {
        // No copy is made; the caller gets back the same instance.
        return position;
    }
}
