package com.fenrelio.sdk.directions;

/**
 * Only onDirections and onError must be implemented; every other callback defaults to a no-op.
 */
public abstract class RouteListener {
    /**
     * Called when route is ready.
     *
     * @param routeResponse  routeResponse
     */
    public abstract void onDirections(DirectionsResponse routeResponse);

    /**
     * Called when rerouting is recommended.
     *
     * @param currentPlan   the plan that has been used till now
     * @return {@code false} by default
     */
    public boolean onReRouteRecommended(RoutePlan currentPlan) {
        // The base class always returns false; subclasses override this to answer differently.
        return false;
    }

    /**
     * Called when the route is accepted.
     */
    public void onRouteAccepted() {
    }

    /**
     * onStep is called every time when the user steps into new route step.
     *
     * @param step the step we have entered
     */
    public void onStepEntered(RouteStep step) {
    }

    /**
     * Called with the progress along the route.
     *
     * @param progress how much of overall travel has been completed
     */
    public void onProgress(RouteTrackerProgress progress) {
    }

    /**
     * Called when the destination has been reached.
     */
    public void onDestinationReached() {

    }

    /**
     * Called when a waypoint has been reached.
     *
     * @param waypoint the reached waypoint
     */
    public void onWaypointReached(Waypoint waypoint) {
    }

    /**
     * Called when navigation has stopped.
     */
    public void onNavigationStopped() {

    }

    /**
     * onError is called when routing fails to return any result.
     *
     * @param ex the cause of failure
     */
    public abstract void onError(DirectionsException ex);

}
