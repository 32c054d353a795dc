/*
 * Registers itself as MapProvider when the class initializes and makes a WaypointRouter for each
 * map view.
 */
package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.maps.MapProvider;

public class DirectionsMapProvider extends MapProvider {

    static {
        MapProvider.setInstance(new DirectionsMapProvider());
    }

    /**
     * The constructor is private, so the static block holds the only instance.
     */
    private DirectionsMapProvider() {
    }

    @Override
    protected DirectionsComponent createMapView(Context context) {
        return new WaypointRouter(context);
    }
}
