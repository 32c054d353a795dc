/*
 * Holds one process-wide factory that builds the map view as a DirectionsComponent for an Android
 * Context; setInstance accepts a single registration, and getInstance initializes
 * DirectionsMapProvider when nothing is registered yet.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;

import com.fenrelio.sdk.directions.DirectionsComponent;
import com.fenrelio.sdk.directions.DirectionsMapProvider;

public abstract class MapProvider {
    private static MapProvider instance;

    public static MapProvider getInstance() {
        if (instance != null) {
            return instance;
        }

        try {
            Class.forName(DirectionsMapProvider.class.getName(), true, DirectionsMapProvider.class.getClassLoader());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return instance;
    }

    public static void setInstance(MapProvider persistence) {
        // A second registration throws, so the first factory stays in place.
        if (instance != null) {
            throw new IllegalStateException();
        }

        instance = persistence;
    }

    protected abstract DirectionsComponent createMapView(Context context);
}
