package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;

import java.util.List;

import org.json.JSONObject;

/**
 * DirectionServices.createRoute builds routes from steps and throws IllegalArgumentException when
 * the step JSON is invalid.
 */
public interface Route {
    /**
     * Get route polyline representation as json.
     *
     * @return route polyline represented as json.
     */
    JSONObject getPolyline();

    /**
     * Route steps.
     * @return list of steps
     */
    List<RouteStep> getSteps();

    /**
     * Get route destination.
     *
     * @return route destination
     */
    Location getDestination();
}
