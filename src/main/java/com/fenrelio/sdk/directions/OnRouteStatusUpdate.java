package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.LocationListener;

/**
 * The callback passed to the routing function.
 * OnRouteStatusUpdate receive updates from routing engine
 *
 */
public interface OnRouteStatusUpdate extends LocationListener {

    /**
     * Is called when user has reached the destination and no further routing is necessary
     */
    void onDestinationReached();

    /**
     * Is called when the user has either left or hasn't stayed on the route and rerouting is recommended.
     */
    void onReRouteRecommended();

    /**
     * Is called when the user is traversing on a route
     * @param progress routing progress
     */
    void onProgress(RouteTrackerProgress progress);

    /**
     * Is called every time when the user steps into new route step.
     *
     * @param step the step we have entered
     */
    void onStepEntered(RouteStep step);

}
