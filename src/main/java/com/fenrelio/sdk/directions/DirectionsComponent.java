/*
 * Declares the routing contract a map view implements, plus two nested callbacks.
 * AnnotationCallback builds annotation lists from a route, its plan and per-waypoint option
 * factories, and receives locations and annotations. RoutingListener gives every event an empty
 * default except onPlanReady and onPlanError, so listeners must supply those two.
 * startRoutingWithAnnotations takes the same inputs as startRouting plus an AnnotationCallback.
 */
package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.maps.FenrelioAnnotation;

import java.util.HashMap;
import java.util.List;

/**
 * Routing surface for a map view. It holds the route plan, takes location updates and reports
 * through RoutingListener.
 */
public interface DirectionsComponent {

    void addWaypoint(Waypoint waypoint);

    void setRouteSpec(RoutePlanState spec);

    void startRouting(RoutePlanState spec, RouteOptionsFactory options,
            RoutingListener listener);

    void startRoutingWithAnnotations(RoutePlanState spec,
            RouteOptionsFactory options, AnnotationCallback annCallback, RoutingListener listener);

    void updateLocation(Location location);

    void setRunning(boolean running);

    boolean isRunning();

    DirectionsResponse getResponse();

    void reset();

    void stop();

    boolean isOffRoute();

    boolean isFinished();

    RouteStep getCurrentStep();

    RouteTrackerProgress getProgress();

    List<RouteStep> getSteps();

    RoutePlan getRoutePlan();

    /**
     * createAnnotations gets a map from each waypoint to its own options factory, and
     * defaultFactory for the other waypoints.
     */
    interface AnnotationCallback {

        void onLocation(Location location);

        void onAnnotations(List<FenrelioAnnotation> list);

        List<FenrelioAnnotation> createAnnotations(Route route, RoutePlanState plan,
                HashMap<Waypoint, RouteOptionsFactory> waypointOptions,
                RouteOptionsFactory defaultFactory);
    }

    /**
     * Implementers need only onPlanReady and onPlanError; every other method here has a default
     * that does nothing.
     */
    interface RoutingListener {

        default void onStart() {
        }

        default void onPlanStarted(RoutePlan plan) {
        }

        void onPlanReady(RoutePlan plan, DirectionsResponse response, RouteStep step);

        void onPlanError(RoutePlan plan, DirectionsException e);

        default void onStepChanged(RoutePlan plan, RouteStep step) {
        }

        default void onProgress(RoutePlan plan, RouteTrackerProgress progress) {
        }

        default void onWaypointReached(Waypoint waypoint) {
        }

        default void onRouteUpdated(RoutePlan plan, DirectionsResponse route, RouteStep nativeRoute) {
        }

        /**
         * Reports no reroute unless overridden.
         */
        default boolean shouldReroute(RoutePlan plan) {
            return false;
        }
    }
}
