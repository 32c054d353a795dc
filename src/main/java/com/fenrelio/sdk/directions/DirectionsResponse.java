package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;

import java.util.List;

/**
 * Response to {@code DirectionsRequest}.
 *
 */
public interface DirectionsResponse {

    /**
     * Get routes that answer requested destinations.
     *
     * @return list of routes
     */
    List<Route> getRoutes();

    /**
     * Get location that was used as starting point for the route calculation.
     *
     * @return requested source
     */
    Location getSource();

}
