/*
 * Returns the source location and route list it was built with, as stored, with no copy made.
 */
package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;

import java.util.List;

final class DirectionsResponseImpl implements DirectionsResponse {

    private final Location source;
    private final List<Route> routes;

    public DirectionsResponseImpl(Location source, List<Route> routes) {
        this.source = source;
        this.routes = routes;
    }

    @Override
    public List<Route> getRoutes() {
        return routes;
    }

    @Override
    public Location getSource() {
        return source;
    }
}
